/*
 * Checks FloaterManager against a RecyclerView placed in a FrameLayout. Floaters are added to that
 * layout as siblings of the list, so the layout's child count shows how many are shown. Each
 * floater is tied to an item position. A second floater for the same position replaces the first
 * and clears its dismiss listener, and removeAll takes every floater out.
 */
package flipboard.gui

import android.app.Application
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FloaterManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * A minimal floater: it wraps a plain view, reports a collapse distance of 40 and ignores
     * collapse progress.
     */
    private class Floater(override val view: View) : ImageStyleBase<View> {
        override val collapseDistance = 40
        override var onFloaterDismissListener: OnFloaterDismissListener? = null
        override fun onCollapseProgress(progress: Float) {}
    }

    @Test
    fun oneFloaterPerItemAndRemovalLetsGoOfIt() {
        // The list has a layout manager but no adapter, so no rows are laid out.
        val recyclerView = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        // The list is the container's first child; floaters are added after it.
        val container = FrameLayout(context).apply { addView(recyclerView) }
        val manager = FloaterManager(container, recyclerView)

        val first = Floater(View(context))
        val second = Floater(View(context))
        // Two floaters for item 3: the second replaces the first, so the container holds the list
        // and one floater.
        manager.addFloater(first, 3)
        manager.addFloater(second, 3)
        assertEquals(2, container.childCount)
        assertSame(second.view, container.getChildAt(1))
        // The replaced floater's dismiss listener is cleared.
        assertNull(first.onFloaterDismissListener)
        // An item whose row is not laid out keeps its floater hidden.
        assertEquals(View.INVISIBLE, second.view.visibility)

        // A floater for item 5 is added only to be removed by removeAll.
        manager.addFloater(Floater(View(context)), 5)
        manager.removeAll()
        // Only the RecyclerView is left in the container.
        assertEquals(1, container.childCount)
        assertNull(second.onFloaterDismissListener)
    }
}
