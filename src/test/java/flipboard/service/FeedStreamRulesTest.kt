/*
 * Pins rules of the feed models and helpers with no server involved. These cover version
 * comparison, which server reply resets the user, how stream items parse their paging fields, and
 * how a Section merges sidebar groups and tells its observers. They also cover how a group with a
 * null child validates, and how invites are stored per section. Each test builds its inputs in
 * memory and asserts on them directly.
 */
package flipboard.service

import android.app.Application
import app.json.JsonHelper
import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.Invite
import invite.InviteRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import util.VersionUtils

/** Rules the feed fetching and the main API client rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedStreamRulesTest {

    @Test
    fun versionsCompareNumberByNumber() {
        // Parts compare as numbers rather than text, so 4.10 is at least 4.9.9. A version with an
        // extra part counts as at least its prefix: 4.3.24 is at least 4.3. The reverse does not
        // hold: 4.3 falls short of 4.3.1.
        assertTrue(VersionUtils.isAtLeast("4.3.24", "4.3.24"))
        assertTrue(VersionUtils.isAtLeast("4.3.24", "4.3"))
        assertTrue(VersionUtils.isAtLeast("4.10", "4.9.9"))
        assertFalse(VersionUtils.isAtLeast("4.3.24", "4.3.25"))
        assertFalse(VersionUtils.isAtLeast("4.3", "4.3.1"))
    }

    @Test
    fun onlyAMetaResetUserObjectResetsTheUser() {
        val type = object : TypeToken<UserResetResponse>() {}
        // shouldReset is true only when type is metadata and action is resetUser together. The
        // same action on a post is not enough, and neither is a reply with neither field.
        assertTrue(JsonHelper.fromJson("""{"type":"metadata","action":"resetUser"}""", type)!!.shouldReset())
        assertFalse(JsonHelper.fromJson("""{"type":"post","action":"resetUser"}""", type)!!.shouldReset())
        assertFalse(JsonHelper.fromJson("""{"success":true}""", type)!!.shouldReset())
    }

    @Test
    fun streamItemsReadTheirPagingFields() {
        // A metadata item that ends a stream carries eos, the key of the next page and a hash
        // code.
        val end = JsonHelper.fromJson("""{"type":"metadata","eos":true,"pageKey":"p2","hashCode":7}""", FeedItem::class.java)!!
        assertTrue(end.eos)
        assertEquals("p2", end.pageKey)
        assertEquals(7, end.hashCode)
        // Without a status the item says so with -1.
        assertEquals(-1, end.noItemStatus)
        // A group whose render hints are of type storyboard reports isStoryBoard.
        // StoryboardUtils.prepare then links each child back to that group through parentGroup.
        val storyboard = FeedItem().apply {
            type = FeedItem.TYPE_GROUP
            groupRenderHints = FeedItemRenderHints().apply { this.type = "storyboard" }
            items = listOf(FeedItem().apply { id = "page" })
        }
        assertTrue(storyboard.isStoryBoard)
        flipboard.gui.section.StoryboardUtils.prepare(storyboard)
        assertSame(storyboard, storyboard.items!![0].parentGroup)
    }

    @Test
    fun sectionKeepsOneSidebarGroupPerIdAndTellsItsObservers() {
        val section = Section("flipboard/topic%2Fscience", "topic", "Science", "flipboard", null, false)
        // A second item with the same groupId replaces the first one in place. The groups
        // therefore stay in first-seen order, metrics then magazines, and metrics shows the newer
        // title.
        section.addSidebarItem(FeedItem().apply { type = FeedItem.TYPE_SIDEBAR; groupId = "metrics"; title = "old" })
        section.addSidebarItem(FeedItem().apply { type = FeedItem.TYPE_SIDEBAR; groupId = "metrics"; title = "new" })
        section.addSidebarItem(FeedItem().apply { type = FeedItem.TYPE_SIDEBAR; groupId = "magazines" })
        assertEquals(listOf("metrics", "magazines"), section.sidebarGroups.map { it.groupId })
        assertEquals("new", section.sidebarGroups[0].title)

        val heard = ArrayList<Pair<Section.Key, Any>>()
        // Each observer receives the section itself as the sender, along with the key and value
        // passed to setState.
        section.addObserver { sender, key, value -> assertSame(section, sender); heard.add(key to value) }
        section.setState(Section.Key.END_UPDATE, true)
        assertEquals(listOf(Section.Key.END_UPDATE to true), heard)

        // isNewItem matches on id against the current items. A fresh FeedItem with id "a" counts
        // as known, and "b" counts as new.
        section.items = listOf(FeedItem().apply { id = "a" })
        assertFalse(section.isNewItem(FeedItem().apply { id = "a" }))
        assertTrue(section.isNewItem(FeedItem().apply { id = "b" }))
    }

    @Test
    fun aGroupWithANullSubItemIsInvalidWithoutFailing() {
        val group = FeedItem().apply {
            type = FeedItem.TYPE_GROUP
            // The null entry must make the group invalid without throwing.
            items = listOf(FeedItem().apply { type = "post"; title = "Bridge opens" }, null)
        }
        assertFalse(FeedItemValidator.isValid(group))
    }

    @Test
    fun invitesAreKeptPerSection() {
        val invite = Invite().apply { inviteToken = "t"; magazineTarget = "m" }
        // Invites are kept by section id, so a different magazine id gets null.
        InviteRepository.instance.saveInvite("flipboard/magazine%2F1", invite)
        assertSame(invite, InviteRepository.instance.getInvite("flipboard/magazine%2F1"))
        assertEquals(null, InviteRepository.instance.getInvite("flipboard/magazine%2F2"))
    }
}
