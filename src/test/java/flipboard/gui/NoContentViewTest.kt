/*
 * Opens a topic section on a tablet-width screen while the local server holds no items for it,
 * then checks that a NoContentView and its message appear. Before each test, setUp points the app
 * at a newly started server and then builds the FlipboardManager. After each test, tearDown closes
 * the open screens and unpoints the app, so the next test starts clean.
 */
package flipboard.gui

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.boxer.AppHarness
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A section the server holds no items for: the tablet's flip view shows the no-content page in place of items. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "sw600dp")
class NoContentViewTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        // The manager gets the main looper and its thread, so work it posts there runs when the
        // harness settles the looper.
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() {
        AppHarness.closeScreens()
        AppHarness.unpointApp()
    }

    @Test
    fun anEmptySectionSaysItHasNoItems() {
        // The remote id carries its slash encoded as %2F, in the form the server's section ids
        // take.
        val link = ValidSectionLink("flipboard/topic%2Fquiet-corner", feedType = "topic", title = "Quiet corner")
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        // Lets the section's load from the server finish before the view tree is searched.
        AppHarness.settle()
        val noContent = AppHarness.find(activity.window.decorView, NoContentView::class.java)
        // A null here means no NoContentView exists anywhere under the window's decor view.
        assertTrue(noContent != null)
        val texts = AppHarness.visibleTexts(activity)
        // The visible texts are the failure message, so a miss shows what the screen said instead.
        assertTrue(texts.toString(), "There are no items in this section" in texts)
    }
}
