/*
 * Robolectric tests of the first row in the section screen's feed, for a magazine, a topic with
 * subsections and a profile, run against a server the app is pointed at in setUp. openHeader opens
 * the screen on a link and settles, then creates and binds a holder for position 0 by hand and
 * settles again. metrics flattens a metric bar into "name value" strings so that one comparison
 * checks it. tearDown destroys the screen, and signs out only if the test signed in.
 */
package app.feed

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** A magazine's and a profile's feed on the phone section screen start with their header rows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedHeadersTest {
    /**
     * Set in openHeader so that tearDown can destroy the screen, whichever test opened it.
     */
    private var controller: ActivityController<SectionActivity>? = null
    /**
     * Set only by the test that signs in, so tearDown signs out just in that case.
     */
    private var signedIn = false

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        // Created after pointAppAt, so the manager built for each test talks to that test's
        // server.
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        if (signedIn) AppHarness.signOut()
    }

    /** Opens the section screen on [link]; the header row the list draws first, bound, and the screen. */
    private fun openHeader(link: ValidSectionLink): Pair<SectionActivity, View> {
        val intent = SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().also { controller = it }.get()
        AppHarness.settle()
        val list = AppHarness.find(activity.window.decorView, RecyclerView::class.java)!!
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binding a hand-made holder avoids depending on the list having laid out position 0 on
        // screen.
        val holder = adapter.createViewHolder(FrameLayout(activity), adapter.getItemViewType(0)).also { adapter.bindViewHolder(it, 0) }
        // The second settle lets anything requested during binding, such as the magazine counts,
        // arrive and update the bound views.
        AppHarness.settle()
        return activity to holder.itemView
    }

    /** The metric bar's items as "name value". */
    private fun metrics(bar: ViewGroup): List<String> = (0 until bar.childCount).map { i ->
        val item = bar.getChildAt(i)
        "${item.findViewById<TextView>(R.id.metric_name)!!.text} ${item.findViewById<TextView>(R.id.metric_value)!!.text}"
    }

    @Test
    fun aMagazinesFeedStartsWithItsHeaderAndTheCountsTheServerGives() {
        val (_, header) = openHeader(ValidSectionLink("flipboard/magazine%2F1414", feedType = "magazine", title = "Harbour Notes"))
        assertEquals("Harbour Notes", header.findViewById<TextView>(R.id.feed_header_magazine_title)!!.text.toString())
        assertEquals("Boats, tides and the people of the quay", header.findViewById<TextView>(R.id.feed_header_magazine_subtitle)!!.text.toString())
        // The magazine's counts, fetched from the server as its cover's activity.
        val bar = header.findViewById<ViewGroup>(R.id.feed_header_magazine_metric_bar)!!
        // The expected list follows the order of the bar's children, so a reordering fails the
        // test as well.
        assertEquals(listOf("Followers 0", "Stories 1", "Contributors 1"), metrics(bar))
    }

    @Test
    fun aTopicWithSubsectionsStartsWithItsTopicHeaderAndTheirBar() {
        // The topic is added to the current user's sections with one subsection, Travel, before
        // the screen opens, so the header has a subsection to show.
        FlipboardManager.instance.currentUser.sections.add(Section("flipboard/topic%2Frail", "topic", "Rail", "flipboard", null, false).apply {
            tocSection.subsections = listOf(TopicInfo().apply { remoteid = "flipboard/topic%2Ftravel"; title = "Travel"; feedType = "topic" })
        })
        val (activity, header) = openHeader(ValidSectionLink("flipboard/topic%2Frail", feedType = "topic", title = "Rail"))
        val bar = header.findViewById<ViewGroup>(R.id.feed_header_topic_subsections_bar)!!
        assertEquals(View.VISIBLE, bar.visibility)
        // A tap on a subsection opens it.
        (bar.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        // The first child of the bar's first child is tapped, and the started intent must carry
        // the subsection's id, not the topic's.
        assertEquals("flipboard/topic%2Ftravel", shadowOf(activity).nextStartedActivity.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))
    }

    @Test
    fun aProfilesHeaderShowsItsCountsAndATapOnOneOpensItsList() {
        // Only a signed-in reader sees follower counts.
        AppHarness.signIn("harbourwriter").also { signedIn = true }
        // signedIn was set right after signing in, so tearDown signs out even if an assertion
        // below fails.
        val (activity, header) = openHeader(ValidSectionLink("flipboard/user%2F1414", feedType = "profile", title = "Harbour Writer"))
        assertEquals("Harbour Writer", header.findViewById<TextView>(R.id.profile_header_name)!!.text.toString())
        // The username is shown with an "@" prefix.
        assertEquals("@harbourwriter", header.findViewById<TextView>(R.id.profile_header_username)!!.text.toString())
        // The follower count goes to the header, the other counts to the bar.
        val bar = header.findViewById<ViewGroup>(R.id.feed_header_profile_metric_bar)!!
        // The bar holds these two metrics in this order; the follower count is checked on its own
        // below.
        assertEquals(listOf("Magazines 1", "Likes 0"), metrics(bar))
        // startsWith allows any text after the number, so only the leading count of 2 is checked.
        assertTrue(header.findViewById<TextView>(R.id.profile_header_followers_count)!!.text.startsWith("2"))

        // A tap on the magazines count opens the list of the user's magazines.
        bar.getChildAt(0).performClick()
        // The magazines count is the bar's first child, and its click starts another
        // SectionActivity rather than a different screen.
        val opened: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        // The list's id is built from the profile's id, 1414, taken from the link's "user%2F1414".
        assertEquals("flipboard/list%2Fmagazines%2F1414", opened.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))
    }
}

