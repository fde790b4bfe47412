package app.followers

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.AboutActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

/** The followers list of the profile (issue 12), for the user "sam" of the server data, whom alex follows. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FollowersViewTest {
    @Before
    fun setUp() {
        AppHarness.signIn("sam")
    }

    @After
    fun tearDown() = AppHarness.signOut()

    /** Shows the list of the user's followers on a screen and lets it load; returns its root view. */
    private fun show(uid: String, name: String): View {
        val host = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java))
        val root = FollowersView(host, uid, name).rootView
        host.setContentView(root)
        repeat(2) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 2000)
            AppHarness.settle()
        }
        return root
    }

    @Test
    fun theListShowsWhoFollowsTheUserOrSaysThatNobodyDoes() {
        val list = show("1001", "Sam Reader").requireViewById<RecyclerView>(R.id.followers_list_recyclerview)
        val rows = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.user_list_row_title)?.text?.toString() }
        assertEquals(listOf("Alex Plus"), rows)

        val empty = show("1002", "Alex Plus")
        assertTrue(empty.requireViewById<View>(R.id.followers_list_empty_state_container).visibility == View.VISIBLE)
        assertEquals("Nobody follows this person yet.", empty.requireViewById<TextView>(R.id.followers_list_empty_state_title).text.toString())
        // The empty page ends the list: no loading row is left to ask for it again.
        assertEquals(0, empty.requireViewById<RecyclerView>(R.id.followers_list_recyclerview).adapter!!.itemCount)
    }
}
