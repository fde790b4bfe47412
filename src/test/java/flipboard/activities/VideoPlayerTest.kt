/*
 * Follows a video from a section into VideoPlayerActivity against a test server, on a tall
 * w480dp-h2400dp screen. The section opens through SectionLinkHandler, tap() clicks a video by its
 * text, and the started intent runs in a Robolectric controller. The test then checks the player's
 * media and play state and reads the screen's texts. A second tap fires an intent that the same
 * controller delivers through newIntent, so one player instance must switch videos.
 */
package flipboard.activities

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.boxer.AppHarness
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A video tapped in a section plays in the app's player, over the section's following videos from the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h2400dp")
class VideoPlayerTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(app, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    private fun tap(screen: android.app.Activity, text: String) {
        // findViewsWithText matches views whose text contains the string, ignoring case, and
        // first() fails when none matches.
        var view: View? = ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()
        // The text may sit in a view that is not clickable itself, so the walk climbs to the
        // nearest ancestor with a click listener. The !! then fails if no ancestor has one.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    @Test
    fun aVideoPlaysAndTheNextOnesAreListed() {
        val link = ValidSectionLink("flipboard/tv%2Fpicks", feedType = "tv", title = "Video Picks")
        val section = AppHarness.start(SectionLinkHandler.build(link).createIntent(app, "tv"))
        AppHarness.settle()
        tap(section, "Morning ferry across the bay")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, opened.component?.className)

        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, opened).setup()
        val player = controller.get()
        AppHarness.settle()
        assertTrue(player.player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/video/vp-1.mp4"))
        // playWhenReady true means playback starts as soon as the media is ready, without a user
        // tap.
        assertTrue(player.player.playWhenReady)
        // The playing video's details, then the videos after it that the app can play (not the video site's).
        val texts = AppHarness.visibleTexts(player)
        assertTrue(texts.toString(), texts.containsAll(listOf("Morning ferry across the bay", "The first crossing of the day, filmed from the bow.",
                "More from Video Picks", "Night market in the old town", "The lighthouse keeper's last shift")))
        assertFalse(texts.toString(), "A clip only the video site plays" in texts)

        // A video tapped in the list plays in the same player, and the list moves on past it.
        tap(player, "Night market in the old town")
        // newIntent delivers the intent to the running activity instead of building another, so
        // player below is the same instance.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        AppHarness.settle()
        assertTrue(player.player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/video/vp-2.mp4"))
        val after = AppHarness.visibleTexts(player)
        assertTrue(after.toString(), "The lighthouse keeper's last shift" in after)
        // The first video, now behind the one playing, no longer appears.
        assertFalse(after.toString(), "Morning ferry across the bay" in after)
    }
}
