/*
 * Robolectric tests for feed ads in two flows. The first points the app at a ReplacementServer,
 * builds a new FlipboardManager, stores a consent preference and opens a section. It then scrolls
 * in small steps and checks after each step that the server logged an ad query exactly when at
 * least four items had been shown, and that the no-fill answer only adds an AdNoAdItem row. The
 * second starts a full-screen video ad from a plain activity, drives the started VideoAdActivity
 * by hand, and checks the seek position handed back to the callback.
 */
package app.feed

import org.robolectric.Shadows.shadowOf
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import ads.AdPlaybackHelper
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.eap.activities.VideoAdActivity
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Scrolling a section's feed asks the ad server for an ad once enough items were seen; a no-fill leaves no gap. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedAdsTest {

    @Test
    fun scrollingPastTheAdPacingAsksForAnAdAndANoFillLeavesNoGap() {
        val server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        // Built after pointAppAt, so this manager sees the test's server; the class runs on a
        // plain Application, so the test constructs the manager itself.
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        // A user who answered the consent message earlier (what the consent library keeps): ads wait for consent otherwise.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit().putString("sp.ccpa.uspstring", "1YNN").commit()
        val link = ValidSectionLink("flipboard/topic%2Fweekend", feedType = "topic", title = "Weekend")
        val intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        val controller = Robolectric.buildActivity(SectionActivity::class.java, intent).setup()
        AppHarness.settle()
        // The first RecyclerView found under the decor view is taken to be the feed list.
        val list = AppHarness.find(controller.get().window.decorView, RecyclerView::class.java)!!
        val adapter = list.adapter as FeedItemsAdapter
        // A snapshot of the rows before any ad arrives, kept for comparison with the adapter's
        // list at the end.
        val rows = adapter.items.toList()
        // Opening the section on its own must not have caused an ad query.
        assertEquals(0, server.adQueries.size)
        // Rows are counted as they come on screen; an ad is asked for once the pacing (6) less the ad prep (2) items were seen.
        var seen = 0
        // The loop stops once a query is logged, or once the last visible position reaches the
        // second-to-last row; a feed too short for the pacing therefore ends the loop and makes
        // single() below fail.
        while (server.adQueries.isEmpty() && seen < rows.size - 1) {
            list.scrollBy(0, 40)
            AppHarness.settle(200)
            // shown is the totalCount of every row from the first one through the last visible
            // position, which is the measure the threshold of 4 is checked against.
            val shown = rows.subList(0, (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition() + 1).totalCount()
            // Once the threshold is reached, an extra settle lets the ad request reach the server
            // before the check.
            if (shown >= 4) AppHarness.settle()
            // Checked on every step in both directions: no query while fewer than 4 items were
            // shown, and a query once 4 or more were.
            assertTrue("asked for an ad after $shown items", server.adQueries.isEmpty() == shown < 4)
            seen = (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        }
        // single() also requires that exactly one query was made, and its feed_id parameter must
        // be the opened section's id.
        assertEquals(listOf("flipboard/topic%2Fweekend"), server.adQueries.single()["feed_id"])
        // The ad server has no ad for it (a "no-ad"): only the no-ad row, which draws nothing, is added.
        assertEquals(rows, adapter.items.filter { it !is AdNoAdItem })
        // Together with the line above: exactly one no-ad row was added, and every other row is
        // unchanged and in its original order.
        assertEquals(1, adapter.items.count { it is AdNoAdItem })
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // The consent value is removed so it does not carry over into later tests through the
        // default preferences.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit().remove("sp.ccpa.uspstring").commit()
    }

    @Test
    fun aVideoAdPlayedFullScreenHandsBackWhereItWasLeft() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also { it.get().setTheme(R.style.AppTheme); it.setup() }.get()
        var result: Intent? = null
        // 5000 is the starting position passed in; the callback only runs when a result comes
        // back, so result is still null here.
        AdPlaybackHelper.startVideoAd(activity, View(activity), null, "https://ads.example/spring.mp4", null, false, 5000, BooleanArray(5), null) { result = it }
        assertNull(result)
        // Robolectric records the started activity instead of launching it, so the player is built
        // by hand from that intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        val player = Robolectric.buildActivity(VideoAdActivity::class.java, started.intent).setup().get()
        val video = player.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as VideoView
        // The player resumes the video at the position passed to startVideoAd.
        assertEquals(5000, video.currentPosition)
        video.seekTo(8000)
        player.finish()
        // Delivering the player's result code and intent back to the first activity is what fires
        // the callback.
        shadowOf(activity).receiveResult(started.intent, shadowOf(player).resultCode, shadowOf(player).resultIntent)
        // The returned seek position is where the video was left, 8000, not the 5000 it started
        // from.
        assertEquals(8000, result!!.getIntExtra("vast_seek_to", -1))
    }
}
