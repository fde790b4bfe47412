/*
 * Builds a private copy of the harness data with an extra section whose 180-character title is far
 * too wide for the bar. It serves that copy from a new server and opens the section through its
 * link intent. It then checks that the title view shows the title at a size below 18sp but no
 * smaller than the header_title_minimum dimension. The activity controller is kept in a field so
 * tearDown can destroy the activity whenever the test got far enough to build it.
 */
package flipboard.gui

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/** The section feed's action bar lays its title out in SectionTitleView: a title too wide for the bar shrinks, not below the minimum. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionTitleViewTest {
    /**
     * Stays null until the activity is built; tearDown uses safe calls, so a test that fails
     * earlier does not fail again in cleanup.
     */
    private var controller: ActivityController<SectionActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTitleTooWideForTheBarShrinks() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // A section the server holds with a title far too long for the bar.
        val remoteId = "flipboard/topic%2Ffar"
        // "Far" repeated 60 times gives 180 characters.
        val title = "Far".repeat(60)
        // The shared data directory is copied into a temp directory, so the edit below touches
        // only this test's copy.
        val data = Files.createTempDirectory("long-title").toFile().also { AppHarness.dataDir().copyRecursively(it) }
        // Replaces the first "[" in sections.json, taken as the opening of the section list, so
        // the new section becomes its first element and the old entries follow after the comma.
        File(data, "sections.json").writeText(File(data, "sections.json").readText().replaceFirst("[", "[{\"remoteid\": \"$remoteId\", \"title\": \"$title\", \"feedType\": \"topic\"},"))
        // The server is started on the edited copy, not on the default data.
        AppHarness.pointAppAt(AppHarness.startServer(data))
        val intent = SectionLinkHandler.build(ValidSectionLink(remoteId, feedType = "topic", title = title))
            .createIntent(context, "briefing")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().also { controller = it }.get()
        AppHarness.settle()

        val titleView = AppHarness.find(activity.window.decorView, SectionTitleView::class.java)!!
        val text = titleView.findViewById<TextView>(R.id.header_title)!!
        // Uses endsWith, so the check still passes if the shown text has something before the
        // title.
        assertTrue(text.text.toString(), text.text.endsWith(title))
        // 18sp is converted to pixels with the activity's display metrics, so it can be compared
        // with textSize, which is also in pixels.
        val given = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, activity.resources.displayMetrics)
        val minimum = activity.resources.getDimensionPixelSize(R.dimen.header_title_minimum).toFloat()
        assertTrue("${text.textSize}", text.textSize < given && text.textSize >= minimum)
    }
}
