/*
 * Exercises the older briefing screens against a replacement server: FeedActivity with its pull
 * refresh, item detail, end card and data-use gate, and PublisherActivity with follow, unfollow
 * and detail. It also tests two layout units, FlowLayout measuring and ItemViewLayoutPicker's
 * pick. setUp starts a server and points the app at it, drops the OAuth token and resets the topic
 * picks. Each activity built through Robolectric is recorded, so tearDown can wind them down
 * newest first before unpointing the app. Because FeedManager, ReadStateManager and
 * PublisherManager each keep a static instance, tearDown nulls those fields by reflection so the
 * next test's getInstance builds fresh ones.
 */
package flipboard.boxer.gui

import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.content.Intent
import android.view.View
import flipboard.boxer.AppHarness
import flipboard.boxer.BoxerApplication
import flipboard.boxer.gui.item.ItemViewFactory
import flipboard.boxer.gui.item.`ItemViewFactory$ItemSpec`
import flipboard.boxer.gui.item.ItemViewHolder
import flipboard.boxer.gui.item.ItemViewLayoutPicker
import flipboard.boxer.gui.item.`ItemViewLayoutPicker$MultiColumnLayoutFilter`
import flipboard.boxer.settings.FeedManager
import flipboard.boxer.settings.PublisherManager
import flipboard.boxer.settings.ReadStateManager
import flipboard.boxer.settings.TopicManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer

/** The older briefing screens (issue 19): the feed with its pull refresh and item detail, and a publisher's feed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
class OlderFeedTest {
    /**
     * Set fresh by setUp. Its requestLog is how the tests count feed calls.
     */
    private lateinit var server: ReplacementServer
    /**
     * Every controller a test builds is added here, so tearDown can pause, stop and destroy each
     * one.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        // Drops any token held from an earlier test, so this test's briefing client starts without
        // one.
        flipboard.boxer.network.OAuthManager.getInstance().flushToken()
        // Resets the topic picks so the feed is built from the same topics in every test.
        TopicManager.getInstance().reset()
    }

    @After
    fun tearDown() {
        // Lets pending work finish before the activities are destroyed.
        AppHarness.settle(500)
        // Reversed, so the newest activity goes first, for example a detail before the screen it
        // opened from.
        controllers.reversed().forEach { it.pause().stop().destroy() }
        // Runs tasks that were posted while the activities were being destroyed, before the
        // managers are reset.
        shadowOf(Looper.getMainLooper()).idle()
        AppHarness.unpointApp()
        // the briefing managers are process-wide: the next test starts from fresh ones (no refresh times, reads or follows of these)
        listOf(FeedManager::class.java, ReadStateManager::class.java, PublisherManager::class.java).forEach {
            // Sets each class's private static field named instance to null. getDeclaredField
            // throws if any of the three classes has no such field.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Counts only the exact "GET /briefing/feed" lines, so a test can compare the count before and
     * after a single refresh.
     */
    private fun feedRequests() = server.requestLog.count { it == "GET /briefing/feed" }

    @Test
    fun theFeedShowsTheBriefingRefreshesByPullAndOpensAnItem() {
        // Accepted first, because without it the feed stays hidden behind the data-use dialog, as
        // theFeedStaysHiddenUntilTheDataUseIsAccepted shows.
        BoxerApplication.instance.setDataUseAccepted(true)
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(FeedActivity::class.java).also { controllers += it }.setup().get()
        AppHarness.settle(3000)
        assertTrue(AppHarness.visibleTexts(activity).toString(),
                AppHarness.visibleTexts(activity).contains("City council approves new river bridge"))

        val before = feedRequests()
        // Calls the refresh listener directly, as a pull would. The settle then lets exactly one
        // more feed request finish and the spinner stop.
        activity.onRefresh()
        AppHarness.settle(2000)
        assertEquals(before + 1, feedRequests())
        assertFalse(activity.refreshLayout.isRefreshing)

        // The detail fragment is later looked up among MainFragment's child fragments.
        val main = activity.supportFragmentManager.findFragmentById(flipboard.boxer.app.R.id.main_view_container) as MainFragment
        val list = activity.findViewById(flipboard.boxer.app.R.id.list) as NoInterceptStickyListHeadersListView
        // Takes the first row whose center lies below the top of the window, so the clicked row is
        // actually on screen. The tall screen qualifier leaves room for several rows.
        val row = holders(list).first { it.getCenterYInWindow() > 0 }
        row.getItemView().performClick()
        AppHarness.settle(500)
        // The item opens as a child fragment of MainFragment under the tag detail.
        val detail = main.childFragmentManager.findFragmentByTag("detail") as DetailViewFragment
        assertNotNull(detail.item)
        assertTrue(detail.isAdded)

        // The end card's topics are flipboard:// links, which the app's URL handler opens as the topic's section.
        list.setSelection(list.count - 1)
        shadowOf(Looper.getMainLooper()).idle()
        // views returns the whole subtree of the list, and the first child of the first end card's
        // topic container is the link that gets tapped.
        val topic = views(list).filterIsInstance<EndCardView>().first().topicContainer.getChildAt(0)
        val app = BoxerApplication.instance
        // Clears earlier started intents, so nextStartedActivity then reads the one from the topic
        // tap.
        shadowOf(app).clearNextStartedActivities()
        topic.performClick()
        val link = shadowOf(app).nextStartedActivity
        // Resolves the link through the package manager to check which manifest activity would
        // receive it.
        assertEquals("flipboard.service.FlipboardUrlHandler", app.packageManager.resolveActivity(link, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name)
        AppHarness.start(link)
        // The section id passed on is the link's encoded path without its leading slash.
        assertEquals(link.data!!.encodedPath!!.removePrefix("/"), shadowOf(app).nextStartedActivity.getStringExtra("extra_section_id"))
        AppHarness.closeScreens()
    }

    /**
     * Lists the view and all of its descendants in pre-order.
     */
    private fun views(view: View): List<View> =
            listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty())

    @Test
    fun theFeedStaysHiddenUntilTheDataUseIsAccepted() {
        // Set to false explicitly so the dialog appears whatever an earlier test stored.
        BoxerApplication.instance.setDataUseAccepted(false)
        val activity = Robolectric.buildActivity(FeedActivity::class.java).also { controllers += it }.setup().get()
        AppHarness.settle(1000)
        // The list container stays GONE until data use is accepted.
        assertEquals(View.GONE, activity.refreshLayout.visibility)
        // The dialog fragment is found by its tag data_use_dialog.
        val dialog = activity.supportFragmentManager.findFragmentByTag("data_use_dialog") as DataUseDialogFragment
        (dialog.dialog as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // After acceptance the feed loads, and the container is expected to become VISIBLE with
        // the first item shown.
        AppHarness.settle(3000)
        assertTrue(BoxerApplication.instance.isDataUseAccepted())
        assertEquals(View.VISIBLE, activity.refreshLayout.visibility)
        assertTrue(AppHarness.visibleTexts(activity).contains("City council approves new river bridge"))
    }

    /** The item rows shown in the view, top to bottom (a group row's items one by one). */
    private fun holders(view: View): List<ItemViewHolder> {
        // A view counts when its tag is an ItemViewHolder. A view's own holder comes before those
        // of its children.
        val own = listOfNotNull(view.tag as? ItemViewHolder)
        val children = (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { holders(g.getChildAt(it)) } }.orEmpty()
        return own + children
    }

    @Test
    fun aPublishersFeedIsShownAndFollowedAndUnfollowed() {
        // A feed id with its slash percent-encoded. It serves as the activity's extra, as the
        // followed key and as the id in the follow event.
        val feed = "flipboard/publisher%2Flocalpost.example"
        val intent = Intent(BoxerApplication.instance, PublisherActivity::class.java)
                .putExtra("extra_publisher_feed", feed).putExtra("extra_publisher_name", "News")
        val activity = Robolectric.buildActivity(PublisherActivity::class.java, intent).also { controllers += it }.setup().get()
        AppHarness.settle(3000)
        assertTrue(AppHarness.visibleTexts(activity).toString(),
                AppHarness.visibleTexts(activity).contains("City council approves new river bridge"))

        val changed = mutableListOf<String?>()
        // An anonymous object with an Otto @Subscribe method, registered only around the follow
        // click, so it records just the events that click posts.
        val listener = object { @com.squareup.otto.Subscribe fun on(e: PublisherActivity.PublisherFollowStateChanged) { changed += e.publisherId } }
        BoxerApplication.instance.bus.register(listener)
        activity.findViewById<View>(flipboard.boxer.app.R.id.publisher_follow)!!.performClick()
        AppHarness.settle(100)
        BoxerApplication.instance.bus.unregister(listener)
        // Exactly one follow-state event, carrying this feed's id.
        assertEquals(listOf(feed), changed)
        assertTrue(PublisherManager.getInstance().isFollowing(feed))
        // Following swaps in the followed view, and clicking that view unfollows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(flipboard.boxer.app.R.id.publisher_followed)!!.visibility)
        activity.findViewById<View>(flipboard.boxer.app.R.id.publisher_followed)!!.performClick()
        AppHarness.settle(100)
        assertFalse(PublisherManager.getInstance().isFollowing(feed))

        // The end card names the publisher; past the follow limit the toast names the limit.
        assertTrue(AppHarness.visibleTexts(activity).toString(), "More stories from News" in AppHarness.visibleTexts(activity))
        (1..6).forEach { PublisherManager.getInstance().follow("p$it", "P$it") }
        activity.findViewById<View>(flipboard.boxer.app.R.id.publisher_follow)!!.performClick()
        assertEquals("Install Flipboard to follow more than 6 publishers", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPublishersItemOpensInADetailThatItsUpButtonCloses() {
        val intent = Intent(BoxerApplication.instance, PublisherActivity::class.java)
                .putExtra("extra_publisher_feed", "flipboard/publisher%2Flocalpost.example").putExtra("extra_publisher_name", "News")
        val activity = Robolectric.buildActivity(PublisherActivity::class.java, intent).also { controllers += it }.setup().get()
        AppHarness.settle(3000)
        // Opens the first item row found in the publisher's list.
        holders(activity.recyclerView).first().getItemView().performClick()
        AppHarness.settle(500)
        // The detail is added to the activity's own fragment manager under
        // FRAGMENT_TAG_DETAIL_VIEW.
        val detail = activity.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL_VIEW")!!
        detail.view!!.findViewById<View>(flipboard.boxer.app.R.id.up_button)!!.performClick()
        // The longer settle lets the removal complete before the tag lookup expects null.
        AppHarness.settle(1500)
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("FRAGMENT_TAG_DETAIL_VIEW"))
    }

    @Test
    fun aFlowLayoutCountsTheLineItsLastChildWrapsOnto() {
        // Two children 60 wide in a width of exactly 100: since 60 + 60 exceeds 100 the second
        // child wraps, and the height is 20 + 20 = 40.
        val flow = FlowLayout(BoxerApplication.instance, null)
        repeat(2) { flow.addView(View(BoxerApplication.instance), android.view.ViewGroup.LayoutParams(60, 20)) }
        // The width is fixed at 100, and the height is left unspecified so it reports the lines it
        // needs.
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        assertEquals(40, flow.measuredHeight)
    }

    @Test
    fun aPickerThatExcludesARejectedCurrentLayoutWeighsTheOthersEvenly() {
        val group111 = flipboard.boxer.app.R.layout.feed_item_group_1_1_1
        val group12 = flipboard.boxer.app.R.layout.feed_item_group_1_2
        val pickers = mutableListOf<ItemViewLayoutPicker>()
        // Adds three layouts weighted 2, 1 and 1, plus excludeLast and a two-column
        // MultiColumnLayoutFilter, to a single picker.
        ItemViewLayoutPicker.create("3 columns").addWeightedLayout(group111, 2.0).addWeightedLayout(flipboard.boxer.app.R.layout.feed_item_group_2_1, 1.0).addWeightedLayout(group12, 1.0)
                .excludeLast().setLayoutFilter(`ItemViewLayoutPicker$MultiColumnLayoutFilter`(2)).addTo(pickers)
        // Two items left after a 1_1_1 row: 1_1_1 does not fit, 2_1 and 1_2 are left at one half each.
        val twoLeft = object : `ItemViewFactory$ItemSpec`(ItemViewFactory()) {
            override fun getCurrentLayout() = group111
            override fun getPreviousSpec(): `ItemViewFactory$ItemSpec`? = null
            override fun getItems() = emptyList<flipboard.boxer.model.Item>()
            override fun isTopStory() = false
            override fun getColumnCount() = 2
            override fun getIndex() = 1
            override fun getContext() = BoxerApplication.instance
            override fun getItem(): flipboard.boxer.model.Item? = null
            override fun getRowIndex() = 0
        }
        // Called reflectively: the parameter's interface is package-private, and Kotlin casts to it.
        val pick = ItemViewLayoutPicker::class.java.methods.single { it.name == "pickLayout" }
        // nextDouble always returns 0.75. With 2_1 and 1_2 at 0.5 each in that order, 0.75 falls
        // in the second half and picks 1_2.
        assertEquals(group12, pick.invoke(pickers.single(), twoLeft, object : java.util.Random() { override fun nextDouble() = 0.75 }))
    }

    @Test
    fun aPublishersScreenKeepsItsFeedWhileAnotherPublisherUpdates() {
        val intent = Intent(BoxerApplication.instance, PublisherActivity::class.java)
                .putExtra("extra_publisher_feed", "flipboard/publisher%2Flocalpost.example").putExtra("extra_publisher_name", "News")
        val activity = Robolectric.buildActivity(PublisherActivity::class.java, intent).also { controllers += it }.setup().get()
        AppHarness.settle(3000)
        // Updates a different publisher's feed, whose result this screen must not take over.
        PublisherManager.getInstance().requestUpdate("flipboard/publisher%2Fnewsdesk.example", true)
        AppHarness.settle(3000)
        val shown = AppHarness.visibleTexts(activity)
        assertTrue(shown.toString(), "City council approves new river bridge" in shown)
        // An item from the other publisher's feed must not show here.
        assertFalse(shown.toString(), "Weather outlook for the week" in shown)
        // The progress indicator is hidden once both loads have settled.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(flipboard.boxer.app.R.id.progress)!!.visibility)
    }
}
