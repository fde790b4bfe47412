/*
 * The first test checks the intent SectionLinkHandler builds from a section link, read back from
 * the application's queue of started activities. The second checks the visit counters and timer of
 * SectionViewUsageTracker. Extras are asserted by their literal string keys, so renaming a key
 * makes these tests fail. The tracker test advances Robolectric's system clock by hand, so time
 * spent comes only from those explicit steps.
 */
package flipboard.gui.section

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SectionHubTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun linkOpensTheSectionScreenWithTheExtrasItReads() {
        val link = ValidSectionLink("flipboard/topic%2Fscience", feedType = "topic", title = "Science")
        // The trailing lambda edits the intent before it is started; here it adds NEW_TASK, which
        // the flag check below looks for.
        SectionLinkHandler.build(link).open(context, "topic_tag") { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

        val intent = shadowOf(context).nextStartedActivity
        assertEquals("flipboard.activities.SectionActivity", intent.component!!.className)
        assertEquals("flipboard/topic%2Fscience", intent.getStringExtra("extra_section_id"))
        assertEquals("topic_tag", intent.getStringExtra("extra_nav_from"))
        // Built straight from a link with no parent section, the intent carries no source-section
        // id.
        assertNull(intent.getStringExtra("extra_nav_from_section_id"))
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // A link shown in a section names that section as where the user came from.
        val feedLink = FeedSectionLink().apply { remoteid = "flipboard/magazine%2F42"; feedType = "magazine" }
        val parent = Section("flipboard/coverstories", "topic", "Cover", null, null, false)
        // createIntent returns the intent without starting it, so its extras can be read directly.
        val fromSection = SectionLinkHandler.fromLink(feedLink, null, parent).createIntent(context, "item")
        assertEquals("flipboard/magazine%2F42", fromSection.getStringExtra("extra_section_id"))
        assertEquals("flipboard/coverstories", fromSection.getStringExtra("extra_nav_from_section_id"))
    }

    @Test
    fun usageTrackerCountsAVisitAndLeavesPausedTimeOut() {
        val section = Section("flipboard/coverstories", "topic", "Cover", null, null, false)
        val tracker = SectionViewUsageTracker()
        tracker.start(section, "home")
        tracker.flipCount += 2
        tracker.itemClickCount += 1
        // Records one ad impression, read back below as adImpressionCount.
        tracker.onAdImpression()
        // Five seconds pass while the visit is running.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        tracker.pause()
        assertTrue(tracker.isPaused)
        // Ten seconds pass while paused, and none of them count.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        tracker.pause() // a second pause adds nothing
        tracker.resume()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        tracker.pause()
        // Five seconds before the first pause plus two after the resume give 7000 ms.
        assertEquals(7000L, tracker.timeSpent)
        assertEquals(listOf(2, 1, 1), listOf(tracker.flipCount, tracker.itemClickCount, tracker.adImpressionCount))

        // Stopping sends the visit and clears it for the next one.
        tracker.stop(section, "home")
        assertEquals(listOf(0, 0, 0), listOf(tracker.flipCount, tracker.itemClickCount, tracker.adImpressionCount))
        assertEquals(0L, tracker.timeSpent)
    }
}
