/*
 * Each test here builds its own objects and asserts one piece of behaviour, so the tests share no
 * state. The URL test reads Robolectric's queue of activities started on the application, and the
 * lifecycle test moves a hand-built LifecycleRegistry between states itself. Together they cover
 * five things: the topic filter on an item's section links, the flags derived from an item's
 * service, a section's pinned-item id, clickable spans in a reason text, and an Rx stream bound to
 * a lifecycle owner.
 */
package flipboard.gui.section

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import ads.IntentFactory
import ads.linkifyText
import app.rx.bindTo
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import io.reactivex.rxjava3.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The rules the item overflow menu rests on: which topics an item offers, which service it comes
 * from, the pinned item of a magazine, the links of a reason text, opening a page, and streams
 * bound to a lifecycle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OverflowRulesTest {
    /**
     * Builds a section link with only the three fields the assertions compare; every other field
     * keeps FeedSectionLink's default.
     */
    private fun link(remoteid: String, type: String, title: String) = FeedSectionLink().apply {
        this.remoteid = remoteid
        this.type = type
        this.title = title
    }

    @Test
    fun relatedTopicsAreTheTopicLinksInOrder() {
        val item = FeedItem()
        // A fresh item has no section links, so its topic list starts empty.
        assertTrue(item.relatedTopics.isEmpty())
        // Only entries typed "topic" count: the author link between them is dropped, and t1 still
        // comes before t2.
        item.sectionLinks = listOf(link("t1", "topic", "Tech"), link("a1", "author", "Ann"), link("t2", "topic", "Cars"))
        assertEquals(listOf("t1", "t2"), item.relatedTopics.map { it.remoteid })
    }

    @Test
    fun serviceFlagsFollowTheItemService() {
        val item = FeedItem()
        // With no service set, the item is not third-party; "flipboard" is not third-party either,
        // while "mastodon" is.
        assertFalse(item.isFromThirdPartyService)
        item.service = "flipboard"
        assertFalse(item.isFromThirdPartyService)
        item.service = "mastodon"
        assertTrue(item.isFromThirdPartyService)
        assertTrue(item.isFromMastodon)
        assertFalse(item.isFromPixelfed)
        // canMute stays false for this mastodon item until it has a source domain.
        assertFalse(item.canMute)
        item.sourceDomain = "example.com"
        assertTrue(item.canMute)
    }

    @Test
    fun pinnedItemIsSetAndCleared() {
        val section = Section("flipboard/magazine%2F1", "magazine", "Mag", "flipboard", null, false)
        // The section was built without a pinned item, which reads back as null.
        assertNull(section.pinnedItemId)
        section.setPinnedItemId("item-1")
        assertEquals("item-1", section.pinnedItemId)
        section.clearPinnedItem()
        assertNull(section.pinnedItemId)
    }

    @Test
    fun reasonLinksBecomeClickableAtTheirRangeOrTitle() {
        // The range is offset 8, length 4. "Because " is eight characters long, so the span lands
        // on "Tech" and the title "ignored" plays no part.
        val byRange = ValidSectionLink(remoteid = "flipboard/topic%2Ftech", title = "ignored", range = listOf(8, 4))
        val byTitle = ValidSectionLink(remoteid = "flipboard/topic%2Fcars", title = "Cars")
        // "Art" does not occur in the text, so this link yields no span; that is why only two
        // spans are expected.
        val missing = ValidSectionLink(remoteid = "flipboard/topic%2Fart", title = "Art")
        val clicked = ArrayList<String>()
        val text = "Because Tech and Cars".linkifyText(listOf(byRange, byTitle, missing), Color.RED, null, true) {
            clicked.add(it.remoteid)
        } as Spanned
        // Spans are sorted by start offset, so index 0 is the range link and index 1 the title
        // match, whatever order getSpans returns them in.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(2, spans.size)
        assertEquals("Tech", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString())
        assertEquals("Cars", text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString())
        // Clicking each span passes its link to the callback, so the recorded ids follow text
        // order.
        spans.forEach { it.onClick(View(ApplicationProvider.getApplicationContext())) }
        assertEquals(listOf("flipboard/topic%2Ftech", "flipboard/topic%2Fcars"), clicked)
    }

    @Test
    fun openUrlStartsTheBrowserAndIgnoresBlankUrls() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A whitespace-only URL is treated as blank, so no activity is started and the queue stays
        // empty.
        IntentFactory.openUrl(app, "Copyright", " ", "item")
        assertNull(shadowOf(app).nextStartedActivity)
        IntentFactory.openUrl(app, "Copyright", "https://example.com/copyright", "item")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/copyright", started.dataString)
        // The source passed as the last argument travels with the intent under EXTRA_NAV_FROM.
        assertEquals("item", started.getStringExtra(IntentFactory.EXTRA_NAV_FROM))
    }

    @Test
    fun boundStreamEndsWhenTheOwnerIsDestroyed() {
        // A minimal owner whose state the test sets by hand; it is moved to RESUMED first so the
        // bound stream is live.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        owner.registry.currentState = Lifecycle.State.RESUMED
        val source = PublishSubject.create<Int>()
        val observer = source.bindTo(owner).test()
        source.onNext(1)
        // Destroying the owner completes the bound observer, so the later value 2 never reaches
        // it.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        source.onNext(2)
        observer.assertValues(1).assertComplete()
        // A stream bound after the destruction ends at once.
        source.bindTo(owner).test().assertNoValues().assertComplete()
    }
}
