package app.feed

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import flipboard.activities.SectionActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.CarouselPagerAdapter
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.item.CoverItemView
import flipboard.gui.section.item.HeroItemView
import flipboard.io.Favorites
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** A home carousel page draws a package (a group of items) as its top card: a row of cover tiles. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeCarouselCoversTest {
    private lateinit var controller: ActivityController<HomeCarouselActivity>

    @Before
    fun setUp() {
        AppHarness.pointAppAt(AppHarness.startServer())
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
                .apply { markFirstLaunchDone() }
                .switchUser(UserSession("1016"))
        Favorites.clearFavorites()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        Favorites.clearFavorites()
        AppHarness.unpointApp()
    }

    @Test
    fun aPackageIsThePagesRowOfCoversLargestPictureFirst() {
        controller = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(ApplicationProvider.getApplicationContext(), "test"))
        controller.get().setTheme(R.style.AppTheme)
        controller.setup()
        AppHarness.settle(3000)
        val home = controller.get()
        val pager = home.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager)!!
        val page = (pager.adapter as CarouselPagerAdapter).getPageAt(0)!!
        assertEquals("flipboard/topic%2Fcoastlines", page.section.remoteId)

        val list = AppHarness.find(page.contentView, RecyclerView::class.java)!!
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val top = adapter.createViewHolder(FrameLayout(home), adapter.getItemViewType(0)).also { adapter.bindViewHolder(it, 0) }.itemView
        // The package's tiles, the one with the largest picture as the hero, the other as a cover tile.
        val hero = AppHarness.find(top, HeroItemView::class.java)!!
        val cover = AppHarness.find(top, CoverItemView::class.java)!!
        assertEquals("Cliff paths of the north", hero.findViewById<TextView>(R.id.storyboard_hero_item_title)!!.text.toString())
        assertEquals("Lighthouses of the west", cover.findViewById<TextView>(R.id.storyboard_gateway_home_carousel_cover_item_title)!!.text.toString())
        assertEquals("Coast Editors", cover.findViewById<TextView>(R.id.storyboard_gateway_home_carousel_cover_publisher_name)!!.text.toString())

        // A tap on a tile opens the package it links to.
        cover.performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component?.className)
        assertEquals("flipboard/storyboard%2Flighthouses", opened.getStringExtra("extra_section_id"))
    }
}
