/*
 * Drives the home briefing panel inside an activity. Each test builds a HomeScreenView, sets
 * BriefingManager.section.items directly, posts a fetch event on the section's event stream and
 * waits for the panel to react. The panel hops from io work back to the main looper, so awaitMain
 * idles that looper in a polling loop until a condition holds. State is shared through
 * BriefingManager's section and through RxJavaPlugins; tearDown resets the plugins so one test's
 * scheduler override does not leak into another.
 */
package app.briefing

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import ads.DayNightTheme
import app.briefing.items.BriefingManager
import app.briefing.items.FeedItemRow
import app.briefing.items.HomeScreenFeedAdapter
import app.briefing.items.HomeScreenView
import app.zalbenor.SwipeToHomeActivity
import drawer.DrawerFilters
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException

/** The home briefing panel on a failed and on a good fetch of the briefing feed. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenFeedTest {

    /**
     * An empty subclass that Robolectric builds in each test as the panel's host.
     */
    class TestHomeActivity : SwipeToHomeActivity()

    /**
     * A minimal filter view passed to the panel's constructor: all sources, not collapsed, empty
     * title, user-defined source type.
     */
    class Model : DrawerFilters.FilterView {
        override var filter = DrawerFilters.Filter.ALL
        override var isCollapsed = false
        override var title: CharSequence = ""
        override var sourceType = DrawerFilters.SourceType.USER_DEFINED
    }

    private fun post(id: String) = FeedItem().apply { this.id = id; title = "Story $id"; type = FeedItem.TYPE_POST }

    /** Lets the panel's io-to-main hops run until [done] holds (or 5 s pass). */
    private fun awaitMain(done: () -> Boolean) {
        // The deadline is 5000 ms. On timeout the loop just returns, so the assertion that follows
        // reports the failure.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // Runs everything posted to the main looper; the 20 ms sleep gives background threads
            // time to post more work.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun aFailedFetchWithNothingHeldLeavesTheListEmptyAndBlackUntilAFetchBringsGroups() {
        // A new user's cover stories are added on a background thread; other sections go after it.
        awaitMain { FlipboardManager.instance.currentUser.sections.isNotEmpty() }
        // The panel's io work runs in line, so the retry after the failed fetch ends before the good fetch.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Adds a followed section with a briefing category to the user before the panel is built.
        val news = Section("flipboard/topic%2Fnews", "topic", "News", "flipboard", null, false).apply { meta.briefingCategoryId = "news" }
        FlipboardManager.instance.currentUser.addSection(news, false, false, null, null, null)
        val activity = Robolectric.buildActivity(TestHomeActivity::class.java).also {
            // The theme is set before setup() creates the activity's views, so themed attributes
            // resolve.
            it.get().setTheme(flipboard.core.R.style.AppTheme)
        }.setup().get()
        val panel = HomeScreenView(activity, Model(), false, "test")
        activity.setContentView(panel.rootView)
        // The wrapper's inner RecyclerView, whose adapter and background are checked below.
        val list = panel.rootView.requireViewById<ActivePageRecyclerViewWrapper>(flipboard.briefings.app.R.id.homescreen_activepage_recycleview_wrapper).recyclerView
        val adapter = list.adapter as HomeScreenFeedAdapter
        // Black is the color the list shows while it has nothing to show.
        val black = ContextCompat.getColor(activity, flipboard.core.R.color.black)

        // Emptying the items first means the failed fetch finds nothing held.
        BriefingManager.section.items = emptyList()
        BriefingManager.section.events.post(Section.Event.FetchFailed(false, IOException("offline")))
        // The wait is on the background color, not itemCount, because an empty adapter already
        // reports 0 before the failure is handled.
        awaitMain { (list.background as? ColorDrawable)?.color == black }
        assertEquals(0, adapter.itemCount)
        assertEquals(black, (list.background as ColorDrawable).color)

        BriefingManager.section.items = listOf(FeedItem().apply {
            type = FeedItem.TYPE_GROUP; title = "Top"; items = listOf(post("a"), post("b"))
        })
        BriefingManager.section.events.post(Section.Event.FetchEnded(false))
        awaitMain { adapter.itemCount > 0 }
        assertEquals(listOf("a", "b"), adapter.items.filterIsInstance<FeedItemRow>().map { it.feedItem.id })
        // Only "no longer black" is checked, not a particular color.
        assertEquals(false, (list.background as ColorDrawable).color == black)
    }

    @Test
    fun theDarkThemeDrawsThePanelAndItsMenuDarkWithLightText() {
        // The saved theme mode outlives this test, so the finally block restores SYSTEM.
        DayNightTheme.saveMode(DayNightTheme.ThemeMode.DARK)
        try {
            val activity = Robolectric.buildActivity(TestHomeActivity::class.java).also {
                it.get().setTheme(flipboard.core.R.style.AppTheme)
            }.setup().get()
            val panel = HomeScreenView(activity, Model(), false, "test")
            val list = panel.rootView.requireViewById<ActivePageRecyclerViewWrapper>(flipboard.briefings.app.R.id.homescreen_activepage_recycleview_wrapper).recyclerView
            // In these checks luminance under 0.1 counts as dark and over 0.5 as light; pure black
            // is 0 and pure white is 1.
            assertTrue(ColorUtils.calculateLuminance((list.background as ColorDrawable).color) < 0.1)
            // Inflated with the activity's inflater, so the menu picks up the dark theme's
            // attributes.
            val menu = activity.layoutInflater.inflate(flipboard.briefings.app.R.layout.briefing_overflow_menu, null)
            assertTrue(ColorUtils.calculateLuminance((menu.background as ColorDrawable).color) < 0.1)
            assertTrue(ColorUtils.calculateLuminance(menu.findViewById<TextView>(flipboard.briefings.app.R.id.briefing_overflow_menu_settings)!!.currentTextColor) > 0.5)
            // The first story's attribution line ("Source • 2d ago") is light on the dark panel too.
            val adapter = list.adapter as HomeScreenFeedAdapter
            BriefingManager.section.items = listOf(FeedItem().apply {
                // dateCreated is in seconds. Subtracting 2 × 86400 = 172800 s puts the story two
                // days back, which is where "2d ago" comes from.
                type = FeedItem.TYPE_GROUP; title = "Top"; items = listOf(post("a").apply { dateCreated = System.currentTimeMillis() / 1000 - 2 * 86400 })
            })
            BriefingManager.section.events.post(Section.Event.FetchEnded(false))
            awaitMain { adapter.itemCount > 0 }
            // Creates and binds the first row by hand, since the list's own children are not laid
            // out in this test.
            val first = adapter.onCreateViewHolder(list, adapter.getItemViewType(0)).also { adapter.onBindViewHolder(it, 0) }
            val attribution = first.itemView.findViewById<TextView>(flipboard.briefings.app.R.id.homescreen_item_post_publisher)!!.text as Spanned
            // single() also requires the attribution to carry exactly one color span.
            assertTrue(attribution.toString(), ColorUtils.calculateLuminance(attribution.getSpans(0, attribution.length, ForegroundColorSpan::class.java).single().foregroundColor) > 0.5)
        } finally {
            DayNightTheme.saveMode(DayNightTheme.ThemeMode.SYSTEM)
        }
    }

    @Test
    fun anAdThatArrivesForABriefingOfOneStoryIsLeftOutAndTheStoryStays() {
        val activity = Robolectric.buildActivity(TestHomeActivity::class.java).also {
            it.get().setTheme(flipboard.core.R.style.AppTheme)
        }.setup().get()
        val panel = HomeScreenView(activity, Model(), false, "test")
        val list = panel.rootView.requireViewById<ActivePageRecyclerViewWrapper>(flipboard.briefings.app.R.id.homescreen_activepage_recycleview_wrapper).recyclerView
        val adapter = list.adapter as HomeScreenFeedAdapter
        // A briefing of one group holding one story.
        BriefingManager.section.items = listOf(FeedItem().apply { type = FeedItem.TYPE_GROUP; title = "Top"; items = listOf(post("a")) })
        BriefingManager.section.events.post(Section.Event.FetchEnded(false))
        awaitMain { adapter.itemCount > 0 }
        val before = adapter.items
        // No story follows the cover, so the ad has no slot.
        adapter.insertAd(0, AdRuntime.AdHolder(Ad()))
        // Idles the main looper so that any change the insert posts there is applied before the
        // comparison.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, adapter.items)
    }
}
