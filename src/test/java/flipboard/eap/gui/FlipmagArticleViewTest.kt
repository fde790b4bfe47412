/*
 * Tests FlipmagArticleView and the video views of the same package. articleView starts a server,
 * points the app at it, creates a FlipboardManager and an activity, and gives the view an article
 * URL on that server with a token obtained through accessToken. Every message the view sends goes
 * into messages. paginate then waits for the magazine WebView and plays the page's callbacks by
 * hand, so the view lays out three pages. Four tests cover the vertical pager, the flip view, the
 * fallback for an unprocessable URL and a re-attachment; the last three drive FLVideoView, its
 * MediaController and VideoAdActivity without a server.
 */
package flipboard.eap.gui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.MediaController
import android.widget.SeekBar
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.eap.activities.VideoAdActivity
import flipboard.eap.R
import flipboard.flip.FlipView
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import replacementserver.ReplacementServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * The flipmag article reader: for an item's URL it asks the API (the replacement server) for the article's content,
 * loads the magazine page it names, lays out the pages the page reports, and turns them (a vertical swipe in the
 * pager, a flip in the flip view); a URL the API cannot process opens the plain page instead.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlipmagArticleViewTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit creates a new instance for each test, so each test starts with an empty list;
     * flipsThroughTheArticlesPages clears it again mid-test.
     */
    private val messages = ArrayList<FlipmagArticleView.FlipmagArticleViewMessage>()
    /**
     * Set by articleView; paginate and the tests read it, so articleView must run first.
     */
    private lateinit var server: ReplacementServer

    /** An article view of an activity, asking the server for the article at [path]. */
    private fun articleView(path: String, enableFlip: Boolean = false): FlipmagArticleView {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
        FlipboardManager(context, Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FlipmagArticleView(activity, enableFlip)
        view.addObserver { _, message, _ -> messages += message }
        // Only the app id, the "flipmag" string, the article URL on this server and the access
        // token are given; every other argument is null, 0L or false.
        view.setArticle("YOUR_APP_ID", "flipmag", null, null, server.baseUrl + path, null, null, null,
                0L, false, accessToken(server), null)
        view.setUsageEnabled(false)
        // The view is attached last, after its article and usage setting are in place.
        activity.setContentView(view)
        return view
    }

    /** Waits for the magazine page, then tells the view what the page's script tells once laid out: three pages. */
    private fun paginate(view: FlipmagArticleView): WebView {
        // Waits up to 50 rounds for the magazine WebView to exist, then settles once more.
        repeat(50) { if (view.flipmagWebView == null) AppHarness.settle(100) }
        AppHarness.settle(200)
        val page = view.flipmagWebView
        // For /article/news-1 the view must load the magazine URL with id news-1 and the phone
        // form factor.
        assertEquals(server.baseUrl + "/v1/flipmag/magazine?id=news-1&formFactor=phone", shadowOf(page).lastLoadedUrl)
        val client = shadowOf(page).webViewClient
        // The shadow WebView runs no page script, so the test calls the client's callbacks in the
        // page's order: loading finished, page count, pagination done.
        client.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        // The pageCount of 3 here is what numberOfPages reports afterwards.
        client.shouldOverrideUrlLoading(page, "flipmag://update-pagecount?pageCount=3")
        client.shouldOverrideUrlLoading(page, "flipmag:pagination-did-finish")
        // Gives the view time to act on the pagination message before the count is read.
        AppHarness.settle(800)
        assertEquals(3, view.numberOfPages)
        assertTrue(FlipmagArticleView.FlipmagArticleViewMessage.PAGE_LOAD_DONE in messages)
        return page
    }

    @Test
    fun showsAnItemsArticleAndPages() {
        val view = articleView("/article/news-1")
        val page = paginate(view)
        // The vertical pager's adapter holds one entry per page.
        assertEquals(3, view.findViewById<EapVerticalViewPager>(R.id.verticalviewpager)!!.adapter!!.count)

        swipeUp(view)
        AppHarness.settle(500)
        assertEquals(1, view.currentPageIndex)
        // The WebView scrolls by one full view height per page, so page 1 means scrollY equals its
        // height.
        assertEquals(page.height, page.scrollY)
    }

    @Test
    fun flipsThroughTheArticlesPages() {
        val view = articleView("/article/news-1", enableFlip = true)
        val page = paginate(view)
        val flipView = view.findViewById<FlipView>(R.id.flipview)!!
        // With flipping enabled, the flip view holds the same three pages.
        assertEquals(3, flipView.pageCount)

        // Clears the pagination messages, so only those from the move are compared.
        messages.clear()
        flipView.setCurrentPageIndex(1)
        AppHarness.settle(200)
        // The move must produce exactly one PAGE_MOVE and nothing else.
        assertEquals(listOf(FlipmagArticleView.FlipmagArticleViewMessage.PAGE_MOVE), messages)
        // The single move to index 1 counts as one flip.
        assertEquals(1, view.flipCount)
        assertEquals(page.height, page.scrollY)
    }

    @Test
    fun opensThePlainPageWhenTheApiCannotProcessTheUrl() {
        val view = articleView("/article/not-held")
        val opening = FlipmagArticleView.FlipmagArticleViewMessage.PAGE_LOAD_ERROR_OPENING_FALLBACK_PAGE
        // The loop stops as soon as the view reports that it is opening the fallback page.
        repeat(50) { if (opening !in messages) AppHarness.settle(100) }

        val container = view.findViewById<ViewGroup>(R.id.flipmag_container)!!
        // The fallback is a WebView, first in the container, that loads the article URL itself
        // rather than the magazine URL.
        assertEquals(server.baseUrl + "/article/not-held", shadowOf(container.getChildAt(0) as WebView).lastLoadedUrl)
    }

    @Test
    fun anArticleShownAgainAfterADetachHoldsOneMagazinePage() {
        val view = articleView("/article/news-1")
        val first = paginate(view)
        val activity = view.context as Activity
        // Replacing the content detaches the view; setting it again reattaches it.
        activity.setContentView(android.widget.FrameLayout(activity))
        activity.setContentView(view)
        // Waits until the view holds a magazine WebView other than the first one.
        repeat(50) { if (view.flipmagWebView === first) AppHarness.settle(100) }

        val container = view.findViewById<ViewGroup>(R.id.flipmag_container)!!
        // Only FlipmagWebView children are counted; the container's other children are ignored.
        val pages = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<FlipmagWebView>()
        // The container must hold exactly the current page, with the earlier one gone.
        assertEquals(listOf(view.flipmagWebView), pages)
    }

    @Test
    fun aVideoTakesAControllerBeforeItOpensAndLetsItGo() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val video = FLVideoView(activity, null, null)
        activity.setContentView(video)
        val controller = MediaController(activity)
        video.setMediaController(controller)
        // A controller is set and then cleared; clearing it must leave it hidden.
        video.setMediaController(null)
        assertEquals(false, controller.isShowing)
    }

    @Test
    fun draggingTheSeekBarOfAVideosControllerSeeks() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val video = FLVideoView(activity, null, null)
        activity.setContentView(video)
        val seeks = ArrayList<Int>()
        val controller = MediaController(activity)
        // A stub player with a duration of 10000 at position 0; seekTo records every position
        // asked for.
        controller.setMediaPlayer(object : MediaController.MediaPlayerControl {
            override fun start() {}
            override fun pause() {}
            override fun getDuration() = 10000
            override fun getCurrentPosition() = 0
            override fun seekTo(pos: Int) { seeks += pos }
            override fun isPlaying() = true
            override fun getBufferPercentage() = 0
            override fun canPause() = true
            override fun canSeekBackward() = true
            override fun canSeekForward() = true
            override fun getAudioSessionId() = 0
        })
        // The controller is anchored to the video before the video is given it.
        controller.setAnchorView(video)
        video.setMediaController(controller)
        // The progress bar's id is looked up by name in the platform package, since it is not
        // public in android.R.
        val bar = controller.findViewById<SeekBar>(activity.resources.getIdentifier("mediacontroller_progress", "id", "android"))!!
        // Lays the bar out with exactly 1000 px of track between its paddings, so a pixel offset
        // maps straight onto a fraction of the track.
        bar.layout(0, 0, 1000 + bar.paddingLeft + bar.paddingRight, 40)
        // Starts the drag at the middle of the track, 500 px in.
        val x = bar.paddingLeft + 500f
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 20f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 100, 20f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 100, 20f, 0))
        // The drag ends 600 px into the 1000 px track, which is 60%. With the bar's range of 1000
        // that is progress 600, and the controller seeks to 10000 * 600 / 1000 = 6000.
        assertEquals(6000, seeks.last())
    }

    @Test
    fun aTouchOnAVideoAdGoesToItsVideo() {
        // The video URL arrives in the "url" extra.
        val ad = Robolectric.buildActivity(VideoAdActivity::class.java, Intent().putExtra("url", "https://ads.example/spring.mp4")).setup().get()
        // The video must be the root of the content view.
        val video = ad.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FLVideoView
        // dispatchTouchEvent returning false means the video view does not consume the down touch.
        assertEquals(false, video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))
    }

    /**
     * Drags upward from 80% to 20% of the view's height in five steps 10 ms apart, then lifts at
     * 60 ms; for a height of 640, y runs from 512 to 128.
     */
    private fun swipeUp(view: FlipmagArticleView) {
        val x = view.width / 2f
        val start = SystemClock.uptimeMillis()
        val ys = listOf(0.8f, 0.7f, 0.5f, 0.3f, 0.2f).map { it * view.height }
        ys.forEachIndexed { i, y ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10L, action, x, y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 60L, MotionEvent.ACTION_UP, x, ys.last(), 0))
    }

    /** A token of the API, as the sign-in gives one: a code from the authorization page, then the token for it. */
    private fun accessToken(server: ReplacementServer): String {
        // Redirects are turned off, so the Location header of the authorize answer can be read
        // instead of followed.
        val authorize = URL(server.baseUrl + "/oauth/authorize?redirect_uri=test%3A%2F%2Fdone").openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        // The code is everything after "code=" in the redirect target.
        val code = authorize.getHeaderField("Location").substringAfter("code=")
        val token = URL(server.baseUrl + "/oauth/token?grant_type=authorization_code&code=$code").openStream().reader().readText()
        // A regex takes access_token out of the JSON body; the !! fails if the body has none.
        return Regex("\"access_token\":\"([^\"]+)\"").find(token)!!.groupValues[1]
    }
}
