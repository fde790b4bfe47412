/*
 * Starts DetailViewActivity with three items, a section id and a start index of 1, then checks
 * that it opens on the second item and shows the third after the pager moves. The items arrive in
 * a parcelable list extra, so the activity takes them from the intent without any server.
 */
package flipboard.detail

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.item.ValidItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DetailViewActivityTest {

    @Test
    fun showsTheGivenItemsFromTheStartIndexAndPagesOn() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The manager is built before the activity starts, as in the other activity tests.
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val items = arrayListOf(
            ValidItem("a", "First story", "http://127.0.0.1/a"),
            ValidItem("b", "Second story", "http://127.0.0.1/b"),
            ValidItem("c", "Third story", "http://127.0.0.1/c"),
        )
        val intent = Intent(context, DetailViewActivity::class.java)
            .putExtra(DetailViewActivity.extraSectionIdKey, "flipboard/topic%2Fnews")
            .putParcelableArrayListExtra(DetailViewActivity.extraItemsKey, items)
            .putExtra(DetailViewActivity.extraStartIndexKey, 1)
        val activity = AppHarness.start(intent)
        AppHarness.settle(200)
        assertTrue(AppHarness.visibleTexts(activity).toString(), "Second story" in AppHarness.visibleTexts(activity))

        // The pager must be the first child of the content view; the cast fails if the layout root
        // is anything else.
        val pager = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
                as androidx.viewpager.widget.ViewPager
        // Moving to index 2 should show "Third story"; the settle lets that page be created and
        // bound.
        pager.currentItem = 2
        AppHarness.settle(200)
        // The page's first child must be the TextView holding the item's title.
        assertEquals("Third story", ((pager.currentView as DetailPageView).getChildAt(0) as android.widget.TextView).text)
    }
}
