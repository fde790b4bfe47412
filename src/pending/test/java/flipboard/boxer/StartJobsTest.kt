package flipboard.boxer

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.boxer.gcm.BoxerUrlHandler
import flipboard.boxer.gui.IntroActivity
import flipboard.boxer.homescreen.HomeScreenActivity
import flipboard.gui.section.SectionLinkHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer

/**
 * The jobs of the start (issue 6), each through the program's own start: the Application of the manifest, the
 * launcher intent, the replacement server with stubs/server-data. (Pending with BoxerApplication, the launcher,
 * intro and home screen, the briefing panel and BoxerUrlHandler.)
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartJobsTest {
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
    }

    private fun gotStarted() = BoxerApplication.instance.preferences.edit().putBoolean("has_tapped_get_started", true).commit()

    @Test
    fun aFirstRunShowsTheIntroAndGetStartedOpensTheBriefing() {
        val intro = AppHarness.launch().last()
        assertEquals(IntroActivity::class.java, intro.javaClass)
        intro.findViewById<View>(flipboard.briefings.app.R.id.intro_get_started_button)!!.performClick()
        assertTrue(BoxerApplication.instance.preferences.getBoolean("has_tapped_get_started", false))
        assertEquals(HomeScreenActivity::class.java, AppHarness.follow(intro).last().javaClass)
    }

    @Test
    fun aLaterRunOpensThePanelWithTheBriefingTheServerHolds() {
        gotStarted()
        val home = AppHarness.launch().last()
        assertEquals(HomeScreenActivity::class.java, home.javaClass)
        AppHarness.settle(3000)
        assertTrue(server.requestLog.any { it.startsWith("POST /v1/users/updateFeed/") })
        // news is the first of the default topics; its first item leads the panel
        assertTrue(AppHarness.visibleTexts(home).toString(), "City council approves new river bridge" in AppHarness.visibleTexts(home))
    }

    @Test
    fun tappingAnItemOfThePanelOpensItsArticle() {
        gotStarted()
        val home = AppHarness.launch().last()
        AppHarness.settle(3000)
        var view: View = findText(home.window.decorView, "City council approves new river bridge")!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${server.baseUrl}/article/news-1", opened.dataString)
    }

    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun notificationUrlsLandWhereTheHandlerSendsThem() {
        gotStarted()
        // /feed opens the briefing through the launcher's route
        val feed = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), BoxerUrlHandler::class.java).setData(Uri.parse("${server.baseUrl}/feed")))
        assertEquals(HomeScreenActivity::class.java, AppHarness.follow(feed).last().javaClass)
        // /briefing/topic/<category> opens the section the server's category map names for it
        val topic = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), BoxerUrlHandler::class.java).setData(Uri.parse("${server.baseUrl}/briefing/topic/science")))
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SectionLinkHandler.SECTION_ACTIVITY, opened.component?.className)
        assertEquals("flipboard/topic%2Fscience", opened.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))
        assertTrue(topic.isFinishing)
    }
}
