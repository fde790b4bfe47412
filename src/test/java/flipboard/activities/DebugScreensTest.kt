/*
 * Drives two debug screens. The JSON explorer loads a section from the test server and opens one
 * item's JSON. The layout screen lists templates and forces the one tapped. Each test builds a
 * FlipboardManager on the main looper after pointing the app at a new server. tearDown clears the
 * forced template and unpoints the app, so neither leaks into later tests.
 */
package flipboard.activities

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.ListView
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.gui.section.SectionTemplateManager
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The internal debug screens: the JSON explorer over a section's items from the server, and the layout templates. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DebugScreensTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() {
        // The layout test forces a template. It must be cleared here or later code would lay pages
        // out with it.
        SectionTemplateManager.forceTemplate(null)
        AppHarness.unpointApp()
    }

    @Test
    fun theJsonExplorerFetchesASectionAndShowsAnItemsJson() {
        // Creates or reuses the user's "News" topic section. Its id is passed to the explorer.
        val section = FlipboardManager.instance.currentUser.getOrCreateSection("flipboard/topic%2Fnews", "News", null, "flipboard", null, false)
        val sectionView = AppHarness.start(Intent(app, JsonExplorerActivity::class.java)
                .putExtra("sectionId", section.sectionId)
                .putExtra("displayType", JsonExplorerActivity.DisplayType.SECTION))
        AppHarness.settle()
        val texts = AppHarness.visibleTexts(sectionView)
        assertTrue(texts.toString(), "City council approves new river bridge" in texts)

        // Tapping an item (below the "Section JSON" header) opens its JSON.
        val list = sectionView.requireViewById<ListView>(flipboard.core.R.id.debug_listview)
        // The row is found by the item's title, not by a fixed index. Rows that are not FeedItems,
        // such as the header, give null and are skipped.
        val row = (0 until list.count).first { (list.getItemAtPosition(it) as? flipboard.model.FeedItem)?.title == "City council approves new river bridge" }
        list.performItemClick(null, row, row.toLong())
        // The item click starts another activity, read off the application and started through the
        // harness.
        val itemView = AppHarness.start(shadowOf(app).nextStartedActivity)
        AppHarness.settle()
        val json = itemView.requireViewById<android.widget.TextView>(flipboard.core.R.id.json).text.toString()
        // The JSON is compact, with no space after the colon, which the exact substring depends
        // on.
        assertTrue(json, json.contains("\"title\":\"City council approves new river bridge\""))
    }

    @Test
    fun theLayoutScreenListsTheTemplates() {
        val activity = AppHarness.start(Intent(app, DebugLayoutActivity::class.java))
        val list = activity.requireViewById<ListView>(flipboard.core.R.id.settings_listview)
        // The templates pages are laid out with, one for each number of items.
        assertEquals(5, list.adapter.count)
        assertTrue(AppHarness.visibleTexts(activity).toString(), "two_columns" in AppHarness.visibleTexts(activity))
        // The screen's toolbar names it.
        assertTrue(AppHarness.visibleTexts(activity).toString(), "Layout templates" in AppHarness.visibleTexts(activity))
        // Tapping position 1 forces that row's template, "two_columns", through
        // SectionTemplateManager.
        list.performItemClick(null, 1, 1)
        assertEquals("two_columns", SectionTemplateManager.getForcedTemplate()?.name)
    }
}
