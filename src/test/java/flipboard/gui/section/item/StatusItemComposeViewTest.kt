/*
 * Copies the test server's data into a temporary directory, edits its config and feed, serves that
 * copy and opens a section screen on the notes topic through the app's own link handling.
 * openNotes does the setup in a fixed order: edit the files, point the app at the new server, drop
 * the cached config, read it again, check the flag, and only then build the activity. tearDown
 * undoes each step, because the cached config and the server the app points at outlive a single
 * test. The tests then read the Compose status card's texts, once as first bound and once after
 * its row is bound to another note.
 */
package flipboard.gui.section.item

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.feed.FeedItemViewHolder
import app.feed.FeedItemsAdapter
import app.feed.StatusItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/** With the server's config turning enableVenetiaNotes on, the section feed draws a note as its status card. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StatusItemComposeViewTest {
    /**
     * The empty rule starts no activity of its own; Robolectric builds the section screen in
     * openNotes, and the rule's text finders search the Compose content that screen shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null when a
     * test fails before the activity is built.
     */
    private var controller: ActivityController<SectionActivity>? = null
    /**
     * JUnit makes a new instance for each test, so each test edits its own copy of the server
     * data.
     */
    private val data: File = Files.createTempDirectory("notes").toFile()

    /** The config is read once per process: it is read again from the server in hand. */
    private fun rereadConfig() {
        // Reflection sets the loader's private cachedConfig field to null, so the next getConfig
        // call fetches from whichever server the app points at then; this must come after
        // pointAppAt.
        ConfigSettingsLoader::class.java.getDeclaredField("cachedConfig").apply { isAccessible = true }.set(ConfigSettingsLoader, null)
    }

    @After
    fun tearDown() {
        // The chain does nothing when no activity was built.
        controller?.pause()?.stop()?.destroy()
        // Runs the work the destroyed activity posted to the main looper before the server is
        // swapped under it.
        shadowOf(Looper.getMainLooper()).idle()
        // A server on the default data replaces the edited one, and the next line drops the cached
        // config with the flag on, so later tests in this JVM read the unedited config.
        AppHarness.pointAppAt(AppHarness.startServer())
        rereadConfig()
        data.deleteRecursively()
    }

    @Test
    fun aNoteIsDrawnAsTheStatusCardWhenTheConfigTurnsNotesOn() {
        // An empty string adds no item after the first note.
        val activity = openNotes("")

        assertNotNull(AppHarness.find(activity.window.decorView, StatusItemComposeView::class.java))
        // The first text is the note's own text, the second comes from its magazine link titled
        // Garden Notes, and the third from its referredByItems entry.
        compose.onNodeWithText("Seedlings are up").assertExists()
        compose.onNodeWithText("Added to Garden Notes").assertExists()
        compose.onNodeWithText("What to plant in May").assertExists()
    }

    @Test
    fun aRecycledStatusCardShowsTheCommentOfTheNoteItIsBoundTo() {
        // The added item starts with a comma because openNotes appends it right after the first
        // note, inside the same JSON array.
        val activity = openNotes(""",
{"id": "i17-note-3", "type": "status", "section": "flipboard/topic%2Fi17-notes", "text": "Tomatoes need staking", "authorDisplayName": "Nora Note",
 "sectionLinks": [{"type": "magazine", "remoteid": "flipboard/magazine%2Fi17", "title": "Garden Notes"}],
 "referredByItems": [{"id": "i17-note-4", "type": "status", "service": "flipboard", "text": "Stakes", "title": "Stakes"}]}""")
        // The cast holds only if the card's view is a direct child of the list.
        val list = AppHarness.find(activity.window.decorView, StatusItemComposeView::class.java)!!.parent as RecyclerView
        val adapter = list.adapter as FeedItemsAdapter
        // Returns -1 when no StatusItem in the adapter has that id, and binding at -1 would fail.
        fun at(id: String) = adapter.items.indexOfFirst { (it as? StatusItem)?.statusItem?.legacyItem?.id == id }
        // The first note's card is bound again to the second note, as a recycled row is.
        adapter.bindViewHolder(list.findViewHolderForAdapterPosition(at("i17-note-1")) as FeedItemViewHolder, at("i17-note-3"))
        // Gives Compose time to redraw the card for its new item.
        AppHarness.settle(500)
        compose.onNodeWithText("Seedlings are up").assertDoesNotExist()
    }

    private fun openNotes(moreItems: String): SectionActivity {
        // Each top-level entry of the harness data directory is copied, so the edits below never
        // touch the shared data.
        AppHarness.dataDir().listFiles()!!.forEach { it.copyRecursively(File(data, it.name)) }
        val config = File(data, "static/config.json")
        // Only the first opening brace is replaced, so the key becomes the first property of the
        // top-level object: {"a":1} becomes {"enableVenetiaNotes": true,"a":1}.
        config.writeText(config.readText().replaceFirst("{", "{\n  \"enableVenetiaNotes\": true,"))
        val items = File(data, "items.json")
        // trimEnd and removeSuffix drop the array's closing bracket. The new item begins with a
        // comma so it follows the last existing item, and the closing bracket is written back
        // after moreItems. This needs items.json to be a non-empty top-level array.
        items.writeText(items.readText().trimEnd().removeSuffix("]") + """,
{"id": "i17-note-1", "type": "status", "section": "flipboard/topic%2Fi17-notes", "text": "Seedlings are up", "authorDisplayName": "Nora Note",
 "sectionLinks": [{"type": "magazine", "remoteid": "flipboard/magazine%2Fi17", "title": "Garden Notes"}],
 "referredByItems": [{"id": "i17-note-2", "type": "status", "service": "flipboard", "text": "What to plant in May", "title": "What to plant in May"}]}$moreItems
]""")
        AppHarness.pointAppAt(AppHarness.startServer(data))
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // The cache is dropped and read again here because the server changed after any earlier
        // read; the settle lets the load finish before the flag is checked.
        rereadConfig()
        ConfigSettingsLoader.getConfig()
        AppHarness.settle(500)
        assertTrue(ConfigSettingsLoader.getConfig().enableVenetiaNotes)

        // This id matches the section field of every added note, so the feed opened here carries
        // them.
        val link = ValidSectionLink("flipboard/topic%2Fi17-notes", feedType = "topic", title = "Notes")
        val intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        // setup takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().also { controller = it }.get()
        AppHarness.settle()
        return activity
    }
}
