package flipboard.gui.section.item

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.flipboard.data.models.ValidSectionLink
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.gui.CarouselView
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** On a tablet's flip pages a storyboard is drawn as its carousel of pages, a video with a clip as the inline video, a section's cover as its cover tile. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "sw720dp")
class StoryboardViewTest {

    private val server = AppHarness.startServer()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(server)
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
    }

    @After
    fun tearDown() = AppHarness.closeScreens()

    private fun itemViews(view: View): List<FeedItemView> = when {
        !view.isShown -> emptyList()
        view is FeedItemView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { itemViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aStoryboardShowsItsPagesInACarouselAndAVideoClipPlaysInline() {
        val link = ValidSectionLink("flipboard/topic%2Fcoast", feedType = "topic", title = "Coast")
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        AppHarness.settle()

        // A story hidden by an earlier mute stands as a flagged view, which holds no item.
        val views = itemViews(activity.window.decorView).filter { it.item != null }.associateBy { it.item.id }
        val storyboard = views["coast-storyboard-1"]
        assertTrue(views.keys.toString(), storyboard is StoryboardView)
        assertTrue(views.keys.toString(), views["coast-clip-1"] is AutoplayVideoView)
        val carousel = storyboard!!.view.findViewById<CarouselView>(R.id.carousel_view)!!
        var texts = AppHarness.visibleTexts(activity)
        for (text in listOf("A day on the coast", "Three stops from dawn to dusk", "1 of 4", "Dawn at the harbour wall")) {
            assertTrue(texts.toString(), text in texts)
        }
        // The clip's video takes all the height its card has left, so its title, with no room below it, is hidden.
        assertTrue(texts.toString(), "Waves against the breakwater" !in texts)
        assertTrue(carousel.getPageView(0) is PostTabletItemView)

        // Swiping to the next page shows the image page with its overlay text, and the header counts the page.
        val pager = AppHarness.find(carousel, ViewPager::class.java)!!
        pager.setCurrentItem(1, false)
        AppHarness.settle()
        assertTrue(carousel.getPageView(1) is OverlayItemView)
        texts = AppHarness.visibleTexts(activity)
        assertTrue(texts.toString(), "Noon on the cliffs" in texts)
        assertTrue(texts.toString(), "2 of 4" in texts)
        // The storyboard's own video is a page of its own, which plays when it is shown.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${server.baseUrl}/video/coast-page-4.mp4"), ShadowMediaPlayer.MediaInfo(30000, 0))
        pager.setCurrentItem(3, false)
        AppHarness.settle()
        val video = carousel.getPageView(3)!!.findViewById<FLFlippableVideoView>(R.id.storyboard_video_view)!!
        assertEquals(FLFlippableVideoView.VideoState.Playing, video.videoStateObservable.blockingFirst().state)
    }

    @Test
    fun aSectionCoverIsDrawnAsItsCoverTile() {
        val link = ValidSectionLink("flipboard/topic%2Fweekend", feedType = "topic", title = "Weekend")
        val activity = AppHarness.start(SectionLinkHandler.build(link).createIntent(ApplicationProvider.getApplicationContext(), "briefing"))
        AppHarness.settle()

        // A story hidden by an earlier mute stands as a flagged view, which holds no item.
        val views = itemViews(activity.window.decorView).filter { it.item != null }.associateBy { it.item.id }
        assertTrue(views.keys.toString(), views["weekend-cover"] is PostCoverView)
        val texts = AppHarness.visibleTexts(activity)
        assertTrue(texts.toString(), "The weekend package" in texts)
    }
}
