/*
 * Works through the static layout helpers of MarginViewGroup with one measured 40x20 child that
 * has margins 1, 2, 3 and 4. Each call places the child and returns its size with margins, either
 * as it is or negated. The tests check the returned value and the edges it sets, with the
 * arithmetic beside each check. A GONE child and a null view count as zero.
 */
package flipboard.gui

import android.app.Application
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MarginViewGroupTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /** A 40x20 child with margins left 1, top 2, right 3, bottom 4. */
    private fun child(): View = View(context).apply {
        // The margins sum to 4 across and 6 down, so the child takes 44 by 26 with margins.
        layoutParams = ViewGroup.MarginLayoutParams(40, 20).apply { setMargins(1, 2, 3, 4) }
        // Measured exactly, so the helpers can read its measured size without a parent.
        measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY))
    }

    /**
     * Width 1 + 40 + 3 = 44; height 2 + 20 + 4 = 26.
     */
    @Test
    fun helpersCountMarginsAndPlaceByGravity() {
        val v = child()
        assertEquals(44, MarginViewGroup.getWidthWithMargins(v))
        assertEquals(26, MarginViewGroup.getHeightWithMargins(v))

        // At top 10 across 0 to 100 and centred: top = 10 + 2 = 12, and the call returns the 26 it
        // used vertically.
        assertEquals(26, MarginViewGroup.layoutAtTop(v, 10, 0, 100, Gravity.CENTER_HORIZONTAL))
        assertEquals(listOf(29, 12, 69, 32), listOf(v.left, v.top, v.right, v.bottom)) // (100 - 44) / 2 + 1
        // Placed against the bottom edge 100 and the end edge 100, with each edge minus its margin
        // and size.
        MarginViewGroup.layoutAtBottom(v, 100, 0, 100, Gravity.END)
        assertEquals(listOf(57, 76), listOf(v.left, v.top)) // 100 - 3 - 40, 100 - 4 - 20
        // Centred in 100 by 100: left (100 - 44) / 2 + 1 = 29.
        MarginViewGroup.layoutCentered(v, 0, 0, 100, 100)
        assertEquals(listOf(29, 39), listOf(v.left, v.top)) // (100 - 26) / 2 + 2

        // A GONE child is not placed and takes up no space.
        v.visibility = View.GONE
        assertEquals(0, MarginViewGroup.layoutAtTop(v, 0, 0, 100, Gravity.START))
        // A null view is measured as width 0 instead of throwing.
        assertEquals(0, MarginViewGroup.getWidthWithMargins(null))
    }

    /**
     * With the last flag off, layoutAtStart grows rightward and returns +44; with it on, it grows
     * leftward from the given edge and returns -44, so adding the result moves the caller's x
     * toward the next view.
     */
    @Test
    fun startAndEndReturnTheWidthSignedTowardsTheNextView() {
        val v = child()
        // From x = 0 rightward: left = 0 + 1, and the child is centred between 0 and 50.
        assertEquals(44, MarginViewGroup.layoutAtStart(v, 0, 0, 50, Gravity.CENTER_VERTICAL, false))
        assertEquals(listOf(1, 14), listOf(v.left, v.top)) // (50 - 26) / 2 + 2
        // From x = 200 leftward, the right margin 3 and width 40 are taken off.
        assertEquals(-44, MarginViewGroup.layoutAtStart(v, 200, 0, 50, Gravity.TOP, true))
        assertEquals(listOf(157, 2), listOf(v.left, v.top)) // 200 - 3 - 40
        // layoutAtEnd with the flag off mirrors layoutAtStart with it on: it grows leftward and
        // returns -44.
        assertEquals(-44, MarginViewGroup.layoutAtEnd(v, 200, 0, 50, Gravity.BOTTOM, false))
        assertEquals(listOf(157, 26), listOf(v.left, v.top)) // 50 - 4 - 20
        // With the flag on it grows rightward from 0, so left = 0 + 1.
        assertEquals(44, MarginViewGroup.layoutAtEnd(v, 0, 0, 50, Gravity.TOP, true))
        assertEquals(1, v.left)
    }
}
