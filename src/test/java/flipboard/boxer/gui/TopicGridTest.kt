/*
 * Drives the topic grids of ProfileActivity and VProfileActivity with synthetic touches and checks
 * what TopicManager stores. setUp points the app at a fresh server and resets the topic picks.
 * Each built activity is recorded, so tearDown pauses, stops and destroys them newest first. cell
 * maps a topic id to its grid cell by that topic's index in TopicManager's id list, so it relies
 * on adapter positions following that order. Picks are saved on pause, so tests pause the
 * controller before reading them back.
 */
package flipboard.boxer.gui

import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.boxer.AppHarness
import flipboard.boxer.model.Topics
import flipboard.boxer.settings.TopicManager
import flipboard.boxer.v.VProfileActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

/** The topic grid of the older briefing (issue 19): the picks are checked, a tap toggles one, pausing saves them; one pick always stays. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TopicGridTest {
    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        // Starts each test from the default picks, where news is checked and science is not.
        TopicManager.getInstance().reset()
    }

    /**
     * Controllers built in a test, wound down in tearDown.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        controllers.reversed().forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        AppHarness.unpointApp()
    }

    private fun cell(grid: RecyclerView, topicId: String): TopicItemView {
        // An id not in the list gives -1, which finds no view holder, so the !! below throws.
        val index = TopicManager.getInstance().getTopicIds().indexOf(topicId)
        // Returns the cell only when its position is laid out; an off-screen cell fails the same
        // !!.
        return grid.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<TopicItemView>(flipboard.briefings.app.R.id.topic_item)!!
    }

    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        // The down and the up land at the same point inside the view and are 10 ms apart, so the
        // view treats them as one click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    @Test
    fun checkingAndUncheckingTopicsIsSavedOnPauseAndReadBack() {
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).also { controllers += it }.setup()
        AppHarness.settle(300)
        val grid = controller.get().findViewById(flipboard.briefings.app.R.id.recycler_grid) as RecyclerView
        assertTrue(AppHarness.visibleTexts(controller.get()).containsAll(listOf("News", "Science")))
        assertTrue(cell(grid, "news").isChecked)
        assertFalse(cell(grid, "science").isChecked)

        // Unchecks news and checks science, but nothing is stored until the pause.
        tap(cell(grid, "news"))
        tap(cell(grid, "science"))
        controller.pause()
        // news is dropped, and science is appended after the remaining defaults.
        assertEquals(listOf("technology", "business", "entertainment", "sports", "science"),
                TopicManager.getInstance().getTopics().topicIds)

        // A second screen reads the saved picks back.
        val again = Robolectric.buildActivity(VProfileActivity::class.java).also { controllers += it }.setup().get()
        AppHarness.settle(300)
        val grid2 = again.findViewById(flipboard.briefings.app.R.id.recycler_grid) as RecyclerView
        assertTrue(cell(grid2, "science").isChecked)
        assertFalse(cell(grid2, "news").isChecked)
        // That screen hides its stub view.
        assertEquals(View.GONE, again.findViewById(flipboard.boxer.app.R.id.stub)!!.visibility)
    }

    @Test
    fun theLastPickedTopicCannotBeUnchecked() {
        // Leaves news as the only pick.
        TopicManager.getInstance().saveTopics(Topics(listOf("news")))
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).also { controllers += it }.setup()
        AppHarness.settle(300)
        val grid = controller.get().findViewById(flipboard.briefings.app.R.id.recycler_grid) as RecyclerView
        tap(cell(grid, "news"))
        // The tap is refused and news stays checked, with a toast instead.
        assertTrue(cell(grid, "news").isChecked)
        assertEquals("You need to pick at least 1 topic.", ShadowToast.getTextOfLatestToast())
        controller.pause()
        // The refused tap changes nothing saved on pause.
        assertEquals(listOf("news"), TopicManager.getInstance().getTopics().topicIds)
    }
}
