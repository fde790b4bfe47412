/*
 * Checks under Robolectric that ad impressions follow page visibility. A PageOffsetHelper reports
 * a start each time its page becomes shown, and an end with a non-negative time when it stops
 * being shown. A native ad item view begins one session per showing. Both tests feed in a sequence
 * of visibility flags and then compare the recorded events or counts.
 */
package ads

import android.app.Application
import flipboard.model.FeedItem
import androidx.test.core.app.ApplicationProvider
import flipboard.core.R
import flipboard.gui.section.item.NativeAdItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdViewRulesTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun anImpressionIsTrackedOncePerShowingAndItsTimeReportedWhenItEnds() {
        // Records callbacks in order, so the one assertion checks both how many fired and their
        // sequence.
        val events = ArrayList<String>()
        val helper = PageOffsetHelper(object : PageOffsetHelper.ImpressionListener {
            override fun trackImpression() {
                events.add("start")
            }

            override fun onImpressionEnded(time: Long) {
                assertTrue(time >= 0)
                events.add("end")
            }
        })
        // Trace: the first false does nothing because nothing was showing, true gives "start", the
        // repeated true is ignored, false gives "end", the repeated false is ignored, and the last
        // true gives "start" again.
        helper.onPageOffsetChange(false)
        helper.onPageOffsetChange(true)
        helper.onPageOffsetChange(true)
        helper.onPageOffsetChange(false)
        helper.onPageOffsetChange(false)
        helper.onPageOffsetChange(true)
        assertEquals(listOf("start", "end", "start"), events)
    }

    @Test
    fun aNativeAdSessionBeginsOncePerShowingOfItsPage() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        val item = NativeAdItemView.create(activity, R.layout.constructed_native_ad_item, sponsoredSlugOnTop = true, maxHeight = 300)
        item.bindItem(FeedItem().apply { type = FeedItem.TYPE_NATIVE_AD; refersTo = FeedItem().apply { title = "Shoes" } }, null)
        var sessions = 0
        // Sessions are counted only from here on; the zero check shows that assigning the callback
        // begins none.
        item.onSessionBegun = { sessions++ }
        assertEquals(0, sessions)
        // A second true while already showing must not begin another session, so the count stays 1
        // until a false and then a true bring it to 2.
        item.onPageOffsetChange(true)
        item.onPageOffsetChange(true)
        assertEquals(1, sessions)
        item.onPageOffsetChange(false)
        item.onPageOffsetChange(true)
        assertEquals(2, sessions)
    }
}
