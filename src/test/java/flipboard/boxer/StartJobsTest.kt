/*
 * Runs the app's start paths under Robolectric against a replacement server. In setUp each test
 * starts a server and points the app's URL settings at it, and tearDown undoes that pointing.
 * Tests go through AppHarness to launch the launcher intent or a URL-handler intent and follow the
 * activities it starts. They wait with settle, then read visible texts, the server's request log
 * or the next intent the application started. The has_tapped_get_started preference decides
 * whether a launch lands on the intro or the home screen, so tests that want the home screen call
 * gotStarted before launching.
 */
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
import org.junit.After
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
 * launcher intent, the replacement server with stubs/server-data.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartJobsTest {
    /**
     * Set fresh for each test in setUp. Its requestLog holds request lines such as "GET
     * /briefing/locales", which the tests match exactly or by prefix.
     */
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        // The server is started first because pointAppAt takes the running server, and later tests
        // build URLs from its baseUrl.
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Uses commit rather than apply, so the flag is written before the next launch reads it and
     * that launch goes past the intro to the home screen.
     */
    private fun gotStarted() = BoxerApplication.instance.preferences.edit().putBoolean("has_tapped_get_started", true).commit()

    @Test
    fun aFirstRunShowsTheIntroAndGetStartedOpensTheBriefing() {
        // launch returns the started activities in order, and last() is the screen reached. With
        // the preference still unset, that screen is the intro.
        val intro = AppHarness.launch().last()
        assertEquals(IntroActivity::class.java, intro.javaClass)
        // The click must both store the preference checked next and start the activity that
        // follow(intro) picks up.
        intro.findViewById<View>(flipboard.briefings.app.R.id.intro_get_started_button)!!.performClick()
        assertTrue(BoxerApplication.instance.preferences.getBoolean("has_tapped_get_started", false))
        assertEquals(HomeScreenActivity::class.java, AppHarness.follow(intro).last().javaClass)
    }

    @Test
    fun aLaterRunOpensThePanelWithTheBriefingTheServerHolds() {
        gotStarted()
        val home = AppHarness.launch().last()
        assertEquals(HomeScreenActivity::class.java, home.javaClass)
        // Gives the feed request time to reach the server and the panel time to bind before the
        // log and the texts are checked.
        AppHarness.settle(3000)
        // Matched by prefix because the request path continues past updateFeed/.
        assertTrue(server.requestLog.any { it.startsWith("POST /v1/users/updateFeed/") })
        // news is the first of the default topics; its first item leads the panel
        assertTrue(AppHarness.visibleTexts(home).toString(), "City council approves new river bridge" in AppHarness.visibleTexts(home))
        // A new user's briefing offers the briefing topics it does not hold on its topic card.
        val list = home.findViewById<flipboard.gui.ActivePageRecyclerViewWrapper>(flipboard.briefings.app.R.id.homescreen_activepage_recycleview_wrapper)!!.recyclerView
        // This is an index into the adapter's item list, not a view position. It is -1 when no
        // TopicLinksItem is present, which the next assert rejects.
        val card = (list.adapter as app.briefing.items.HomeScreenFeedAdapter).items.indexOfFirst { it is app.briefing.items.TopicLinksItem }
        assertTrue(card >= 0)
        // The card may lie below the fold, so it is scrolled to and given time to lay out before
        // its texts are read.
        list.scrollToPosition(card)
        AppHarness.settle(500)
        assertTrue(AppHarness.visibleTexts(home).toString(), AppHarness.visibleTexts(home).any { it.contains("SCIENCE") })
    }

    @Test
    fun thePanelsSearchIconOpensTheTopicSearchSheet() {
        gotStarted()
        // The cast to FlipboardActivity is needed to reach bottomSheetLayout.
        val home = AppHarness.launch().last() as flipboard.activities.FlipboardActivity
        home.findViewById<View>(flipboard.briefings.app.R.id.homescreen_cover_search_icon)!!.performClick()
        AppHarness.settle(500)
        // isShown also needs every ancestor of the sheet to be visible, and the !! fails if no
        // sheet view was set.
        assertTrue(home.bottomSheetLayout.sheetView!!.isShown)
    }

    @Test
    fun tappingAnItemOfThePanelOpensItsArticle() {
        gotStarted()
        val home = AppHarness.launch().last()
        AppHarness.settle(3000)
        // The row's click handler may sit on an ancestor of the text, so the loop climbs to the
        // first clickable view. The cast throws if it climbs past the root without finding one.
        var view: View = findText(home.window.decorView, "City council approves new river bridge")!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        // Pops the oldest intent the application has started and that has not been read yet.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // In the app's web view: this host has no browser with custom tabs.
        assertEquals(flipboard.detail.DetailViewActivity::class.java.name, opened.component?.className)
        // Exactly one item must be handed over, and its sourceURL is the server's article path for
        // news-1.
        assertEquals("${server.baseUrl}/article/news-1", opened.getParcelableArrayListExtra<flipboard.item.ValidItem>(flipboard.detail.DetailViewActivity.extraItemsKey)!!.single().sourceURL)
    }

    @Test
    fun theWelnetixCustomizeScreenListsTheServersTopicsAndSavesThePick() {
        // installed is a process-wide flag, so the finally resets it even when an assert fails,
        // keeping it from leaking into later tests.
        welnetix.cards.CardHost.installed = true
        try {
            val handler = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), BoxerUrlHandler::class.java)
                    .setData(Uri.parse("${server.baseUrl}/showWelnetixCustomization")))
            // follow walks from the handler to the activities it starts, and the last of them is
            // the customize screen.
            val customize = AppHarness.follow(handler).last()
            assertEquals(flipboard.boxer.welnetix.WelnetixCustomizeActivity::class.java, customize.javaClass)
            // the topics of the server's category map for the edition, with editors' picks (on for en_US there)
            val texts = AppHarness.visibleTexts(customize)
            assertTrue(texts.toString(), texts.containsAll(listOf("# EDITORS' PICKS", "# NEWS", "# SCIENCE")))
            customize.findViewById<View>(flipboard.briefings.app.R.id.welnetix_customize_done_button)!!.performClick()
            // Pressing done saves the pick. With the screen's default selection, the saved cards
            // are exactly the one whose remoteId is editorsPicks.
            assertEquals(listOf("editorsPicks"), app.welnetix.WelnetixCardManager.getInstanceCardList().map { it.remoteId })
        } finally {
            welnetix.cards.CardHost.installed = false
        }
    }

    @Test
    fun theOverflowMenusEditionPickReachesTheAppsLocale() {
        gotStarted()
        val home = AppHarness.launch().last() as flipboard.activities.FlipboardActivity
        app.briefing.items.BriefingOverflowMenu.show(home, home.window.decorView)
        // The menu is a PopupWindow, so its content is reached through the shadow's
        // latestPopupWindow rather than through the activity's views.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
                .findViewById<View>(flipboard.briefings.app.R.id.briefing_overflow_menu_editions)!!.performClick()
        // the editions come from the briefing API (after its OAuth steps) on the server
        AppHarness.settle(3000)
        // The settle above lets the locales arrive first, so the latest dialog is the edition
        // picker.
        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Clicks the row at position 2, the third row, which the last assert expects to be de_DE.
        picker.listView.performItemClick(null, 2, 0)
        assertTrue(server.requestLog.contains("GET /briefing/locales"))
        assertEquals("de_DE", BoxerApplication.instance.localeManager.currentLocale)
    }

    /**
     * A depth-first search that returns the first TextView, in child order, whose text equals the
     * given text exactly. It returns null when there is none.
     */
    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        // firstNotNullOfOrNull stops at the first child subtree that yields a match.
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun notificationUrlsLandWhereTheHandlerSendsThem() {
        // The /feed route goes through the launcher, so without this flag it would land on the
        // intro instead.
        gotStarted()
        // /feed opens the briefing through the launcher's route
        val feed = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), BoxerUrlHandler::class.java).setData(Uri.parse("${server.baseUrl}/feed")))
        assertEquals(HomeScreenActivity::class.java, AppHarness.follow(feed).last().javaClass)
        // /briefing/topic/<category> opens the section the server's category map names for it
        val topic = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), BoxerUrlHandler::class.java).setData(Uri.parse("${server.baseUrl}/briefing/topic/science")))
        // The topic route starts the section activity straight from the handler, so it is read
        // from the application's started intents rather than followed.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SectionLinkHandler.SECTION_ACTIVITY, opened.component?.className)
        // The id keeps its slash percent-encoded: category science becomes topic%2Fscience after
        // the flipboard/ prefix.
        assertEquals("flipboard/topic%2Fscience", opened.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))
        // The handler finishes itself once it has forwarded the link.
        assertTrue(topic.isFinishing)
    }
}
