/*
 * Robolectric tests that run the section screen on an edited copy of the server's data. setUp
 * copies the data directory, adds a shareable topic section with two items, starts a server on the
 * copy and builds the manager. open() then shows that section and returns its feed adapter, and
 * row() binds one adapter position into a view holder so its views can be clicked. tearDown
 * destroys the screen, points the app back at a server on the default data and deletes the copy.
 */
package app.feed

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.MuteActivity
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/** The rows the feed adds of itself: the share actions closing a shareable section, and the row in place of a hidden item. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedFooterRowsTest {
    /**
     * Set by open() so that tearDown can destroy the screen; it stays null in a test that never
     * opens one.
     */
    private var controller: ActivityController<SectionActivity>? = null
    /**
     * A new temporary directory for each test instance, filled in setUp and deleted in tearDown.
     */
    private val data: File = Files.createTempDirectory("footer").toFile()

    @Before
    fun setUp() {
        // Every file in the data directory is copied first, so the edits below change only the
        // copy.
        AppHarness.dataDir().listFiles()!!.forEach { it.copyRecursively(File(data, it.name)) }
        val sections = File(data, "sections.json")
        // replaceFirst on "[" inserts the new section as the first element of the array, followed
        // by a comma before the existing entries; this relies on the file's first "[" being the
        // array's opening bracket.
        sections.writeText(sections.readText().replaceFirst("[", "[\n  {\"remoteid\": \"flipboard/topic%2Fi17-shared\", \"title\": \"Shared Garden\", \"feedType\": \"topic\", \"canShare\": true},"))
        val items = File(data, "items.json")
        // The trailing "]" is stripped, items i17-shared-1 and i17-shared-2 are appended with a
        // leading comma each, and the bracket is added back; the escaped ${server} stays as
        // literal text in the JSON.
        items.writeText(items.readText().trimEnd().removeSuffix("]") + (1..2).joinToString("") {
            ",\n{\"id\": \"i17-shared-$it\", \"section\": \"flipboard/topic%2Fi17-shared\", \"title\": \"Garden story $it\", \"sourceURL\": \"\${server}/article/i17-shared-$it\"}"
        } + "\n]")
        // The server runs on the edited copy, so it serves the added section and items.
        AppHarness.pointAppAt(AppHarness.startServer(data))
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // Pointing the app at a server on the default data keeps later tests away from the copy
        // that is deleted next.
        AppHarness.pointAppAt(AppHarness.startServer())
        data.deleteRecursively()
    }

    private fun open(): Pair<SectionActivity, FeedItemsAdapter> {
        val link = ValidSectionLink("flipboard/topic%2Fi17-shared", feedType = "topic", title = "Shared Garden")
        val intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().also { controller = it }.get()
        AppHarness.settle()
        // The cast means open() expects the section screen's list to be backed by a
        // FeedItemsAdapter.
        return activity to AppHarness.find(activity.window.decorView, RecyclerView::class.java)!!.adapter as FeedItemsAdapter
    }

    /**
     * Creates a holder for the position's view type under a throwaway FrameLayout and binds it
     * directly, so a row can be tested without scrolling it into view.
     */
    private fun row(adapter: FeedItemsAdapter, activity: SectionActivity, position: Int): FeedItemViewHolder =
        adapter.createViewHolder(FrameLayout(activity), adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }

    @Test
    fun aShareableSectionClosesWithItsShareActions() {
        val (activity, adapter) = open()
        // For a section marked canShare, the share-actions row must be the adapter's last item.
        assertEquals(PackageActionsItem::class.java, adapter.items.last().javaClass)
        val holder = row(adapter, activity, adapter.itemCount - 1)
        holder.itemView.requireViewById<android.view.View>(R.id.package_actions_large_share_button).performClick()
        AppHarness.settle()
        // The share button leads to a chooser intent rather than to a direct share.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aHiddenItemGivesWayToTheRowThatSaysSo() {
        val (activity, adapter) = open()
        // The row is found by the item id written into the edited data.
        val index = adapter.indexOfItem("i17-shared-1")
        // Hiding goes through the user rather than the adapter; the feed takes up the change
        // afterwards, hence the settle.
        FlipboardManager.instance.user.hideItem((adapter.items[index] as ItemInfo<*>).validItem.legacyItem)
        AppHarness.settle(300)
        // Binding the same position again after hiding yields the hidden-item row in the item's
        // place.
        val holder = row(adapter, activity, index)
        // The string resource breaks its lines with "\n" while the row shows them as spaces, so
        // the newlines are replaced before comparing.
        assertEquals(activity.getString(R.string.hidden_item_text_hidden).replace("\n", " "),
            holder.itemView.requireViewById<TextView>(R.id.package_hidden_item_message).text.toString())
        holder.itemView.requireViewById<android.view.View>(R.id.package_hidden_item_manage_muted_sources).performClick()
        assertEquals(MuteActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
