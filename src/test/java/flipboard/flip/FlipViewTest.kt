/*
 * Tests FlipView against a six- or three-page adapter that records which pages are loaded. Each
 * test reads FlipView's state back through the adapter's live map, the PageWrapper angle of each
 * page and the listeners it registers: which pages stay loaded around the current index, which are
 * turned over, which change events and flip states are reported, and which page is told it is
 * active. The animation test advances the main looper by hand, because the flip runs on it.
 */
package flipboard.flip

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import paging.PageOffsetListener
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlipViewTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /** A page that remembers whether it was last told it is the active one. */
    private class Page(context: Application, val index: Int) : View(context), PageOffsetListener {
        // Holds the last value FlipView passed in, so a test can check which page it considers
        // active.
        var active = false
        // Returns the flag it is given, so the page claims the offset change exactly when it
        // becomes active.
        override fun onPageOffsetChange(active: Boolean): Boolean {
            this.active = active
            return active
        }
    }

    /**
     * A minimal FlipPagerAdapter whose pages are plain views; the count is fixed when it is built.
     */
    private class Adapter(private val context: Application, override val count: Int) : FlipPagerAdapter() {
        /**
         * A sorted map, so that live.keys lists the loaded positions in ascending order and can be
         * compared with a plain list.
         */
        val live = sortedMapOf<Int, Page>()
        /**
         * Adds the new page to the container FlipView passes in and records it, so loading and
         * unloading can be observed from the test.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
                Page(context, position).also { live[position] = it; container.addView(it) }

        /**
         * Drops the page from live before detaching it, so live always mirrors what FlipView still
         * holds.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            live.remove(position)
            container.removeView(obj as View)
        }

        /**
         * The item object is the page view itself, so identity is the whole match.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
    }

    /**
     * The cast relies on each page's parent being the PageWrapper FlipView gives it; any other
     * parent throws ClassCastException.
     */
    private fun wrapperOf(page: Page) = page.parent as PageWrapper

    /**
     * With one page kept on each side of the current page, index 0 loads 0 and 1, and index 3
     * loads 2, 3 and 4.
     */
    @Test
    fun keepsOnlyTheOffscreenWindowLoadedAndTurnsPassedPages() {
        val flipView = FlipView(context)
        val adapter = Adapter(context, 6)
        val changes = mutableListOf<Pair<Int, Boolean>>()
        flipView.addOnPageChangeListener { index, smooth -> changes += index to smooth }
        flipView.setAdapter(adapter)
        assertEquals(listOf(0, 1), adapter.live.keys.toList())
        assertEquals(0, flipView.getCurrentPageIndex())

        // A direct jump is reported once, with the smooth flag false.
        flipView.setCurrentPageIndex(3)
        assertEquals(listOf(2, 3, 4), adapter.live.keys.toList())
        assertEquals(3, flipView.getCurrentPageIndex())
        assertEquals(listOf(3 to false), changes)
        // Pages before the current one are turned over, the current one lies flat.
        assertEquals(Math.PI.toFloat(), wrapperOf(adapter.live[2]!!).endAngle, 0.0001f)
        assertEquals(0f, wrapperOf(adapter.live[3]!!).endAngle, 0.0001f)
        assertEquals(3, (flipView.getCurrentView() as Page).index)

        // Out of range and the same index change nothing.
        flipView.setCurrentPageIndex(6)
        // Index 6 is past the last page of six, and 3 is already current, so neither call reports
        // a change.
        flipView.setCurrentPageIndex(3)
        assertEquals(1, changes.size)
    }

    /**
     * Going from 4 back to 2 unloads 5 and 4's far neighbour, and reloads 1 and 3 around the new
     * index.
     */
    @Test
    fun jumpingBackLeavesThePagesAfterTheNewCurrentOneFlat() {
        val flipView = FlipView(context)
        val adapter = Adapter(context, 6)
        flipView.setAdapter(adapter)
        flipView.setCurrentPageIndex(4)
        flipView.setCurrentPageIndex(2)
        // With current index 2, the window is 1, 2 and 3.
        assertEquals(listOf(1, 2, 3), adapter.live.keys.toList())
        assertEquals(Math.PI.toFloat(), wrapperOf(adapter.live[1]!!).endAngle, 0.0001f)
        assertEquals(0f, wrapperOf(adapter.live[3]!!).endAngle, 0.0001f)
    }

    /**
     * After a data change, FlipView rebuilds the current page and its neighbour from the adapter.
     */
    @Test
    fun aDataChangeBuildsTheLoadedPagesAnewWithoutKeepingTheOldOnes() {
        val flipView = FlipView(context)
        val adapter = Adapter(context, 3)
        flipView.setAdapter(adapter)
        val before = flipView.getCurrentView()
        // The adapter keeps no page over a change (its positions are POSITION_NONE).
        adapter.notifyDataSetChanged()
        // Identity check: the view shown after the change is a new instance.
        assertTrue(flipView.getCurrentView() !== before)
        // Current index 0 with three pages loads only pages 0 and 1.
        assertEquals(2, flipView.childCount)
    }

    /**
     * FlipView passes its own active flag on to the page that is current, and takes it from a page
     * it leaves.
     */
    @Test
    fun activeStateFollowsTheCurrentPage() {
        val flipView = FlipView(context)
        val adapter = Adapter(context, 3)
        flipView.setAdapter(adapter)
        // FlipView itself acts as a PageOffsetListener and forwards the flag to its current page.
        flipView.onPageOffsetChange(true)
        assertTrue(adapter.live[0]!!.active)

        flipView.setCurrentPageIndex(1)
        assertEquals(false, adapter.live[0]!!.active)
        assertTrue(adapter.live[1]!!.active)
    }

    /**
     * flipToNext moves the index at once and reports the animation through the flip-state
     * listener.
     */
    @Test
    fun flipToNextAnimatesAndEndsIdle() {
        val flipView = FlipView(context)
        val adapter = Adapter(context, 3)
        val states = mutableListOf<FlipView.FlipState>()
        flipView.addOnFlipStateChangeListener { states += it }
        flipView.setAdapter(adapter)
        val first = adapter.live[0]!!

        // The index is already 1 while the flip is still animating.
        flipView.flipToNext()
        assertEquals(1, flipView.getCurrentPageIndex())
        assertEquals(FlipView.FlipState.ANIMATING, flipView.flipState)

        // Two seconds of main-looper time is more than the flip needs, so the animation has
        // finished by the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(FlipView.FlipState.IDLE, flipView.flipState)
        assertEquals(Math.PI.toFloat(), wrapperOf(first).endAngle, 0.0001f)
        // Exactly one ANIMATING and one IDLE state are reported for a single flip.
        assertEquals(listOf(FlipView.FlipState.ANIMATING, FlipView.FlipState.IDLE), states)

        // The last page has no next page to flip to.
        flipView.setCurrentPageIndex(2)
        // Index 2 is the last of three pages, so the index stays 2.
        flipView.flipToNext()
        assertEquals(2, flipView.getCurrentPageIndex())
    }
}
