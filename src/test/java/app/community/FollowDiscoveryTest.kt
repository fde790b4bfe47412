/*
 * Opens a topic section through SectionLinkHandler against a local test server and checks the
 * follow-discovery list the screen shows. setUp points the app at a fresh server before
 * constructing the FlipboardManager. The expected topics and follower counts come from the
 * server's data for the gardening topic.
 */
package app.community

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.boxer.AppHarness
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The topics a feed recommends to follow show as the follow-discovery list: a row for each topic with its follower count. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FollowDiscoveryTest {

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() {
        // Opened screens are closed before the app is unpointed from the server.
        AppHarness.closeScreens()
        AppHarness.unpointApp()
    }

    @Test
    fun aSectionsRecommendedTopicsAreListedToFollow() {
        val link = ValidSectionLink("flipboard/topic%2Fgardening", feedType = "topic", title = "Gardening")
        // The section's intent is built with the "briefing" source and started as an activity.
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        AppHarness.settle()
        // Searches the window's view tree; !! fails the test if no list is shown.
        val list = AppHarness.find(activity.window.decorView, FollowDiscoveryListView::class.java)!!
        // Two children, one row for each recommended topic.
        assertEquals(2, list.childCount)
        val texts = AppHarness.visibleTexts(activity)
        // Two count formats: a large count is shortened to "1.2k" with the longer phrase, and a
        // count of one uses the singular "1 follower".
        assertTrue(texts.toString(), "#Roses" in texts && "1.2k followers share this passion" in texts)
        assertTrue(texts.toString(), "#Compost" in texts && "1 follower" in texts)
    }
}
