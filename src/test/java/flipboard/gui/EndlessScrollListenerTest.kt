/*
 * Drives EndlessScrollListener with a fake layout manager that reports any item count and last
 * visible position. Each scroll call sets those two values and sends a downward scroll. The test
 * counts how often the listener asks for more: once when the last visible item comes within five
 * of the end, then not again until the item count changes.
 */
package flipboard.gui

import android.app.Application
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EndlessScrollListenerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Overrides only the two values the listener reads, so a test can set them directly without
     * laying out items.
     */
    private class FakeLayoutManager : LinearLayoutManager(null) {
        var count = 0
        var lastVisible = 0
        override fun getItemCount() = count
        override fun findLastVisibleItemPosition() = lastVisible
    }

    @Test
    fun loadsMoreOnceWithinFiveOfTheEndUntilTheListGrows() {
        val layoutManager = FakeLayoutManager()
        var loads = 0
        val listener = EndlessScrollListener(layoutManager) { loads++ }
        val recyclerView = RecyclerView(context)
        // dy 10 is a downward scroll; the horizontal delta is 0.
        fun scroll(count: Int, lastVisible: Int) {
            layoutManager.count = count
            layoutManager.lastVisible = lastVisible
            listener.onScrolled(recyclerView, 0, 10)
        }

        // reset puts the listener in its starting state before the first scroll.
        listener.reset()
        scroll(20, 15) // the first page arrived; 15 + 5 is not past 20
        assertEquals(0, loads)
        scroll(20, 16) // 16 + 5 > 20
        assertEquals(1, loads)
        scroll(20, 19) // still waiting for the page to arrive
        assertEquals(1, loads)
        scroll(40, 36) // the list grew, and the end is near again
        assertEquals(2, loads)

        // A count of 0 lets the listener accept a new list without asking for more.
        scroll(0, 0) // an emptied list asks for nothing until items arrive
        assertEquals(2, loads)
        // 6 + 5 > 10, and the count changed from 0, so it asks again.
        scroll(10, 6)
        assertEquals(3, loads)
    }
}
