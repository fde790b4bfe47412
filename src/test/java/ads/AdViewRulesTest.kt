package ads

import android.app.Application
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import flipboard.core.R
import flipboard.gui.section.item.ConstructedNativeAdItem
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
        helper.onPageOffsetChange(false)
        helper.onPageOffsetChange(true)
        helper.onPageOffsetChange(true)
        helper.onPageOffsetChange(false)
        helper.onPageOffsetChange(false)
        helper.onPageOffsetChange(true)
        assertEquals(listOf("start", "end", "start"), events)
    }

    @Test
    fun aNativeAdSessionBeginsOnceWhenFirstShown() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        val item = ConstructedNativeAdItem.create(activity, R.layout.constructed_native_ad_item, true, height = 300)
        var sessions = 0
        item.setOnSessionBegun { sessions++ }
        assertEquals(0, sessions)
        val root = FrameLayout(activity)
        activity.setContentView(root)
        root.addView(item)
        root.removeView(item)
        root.addView(item)
        assertEquals(1, sessions)
        assertEquals(300, item.layoutParams.height)
    }
}
