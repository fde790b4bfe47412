/*
 * Installs a fake browser and checks how CustomTabsLauncher and SectionItemOpener use it. The fake
 * is a package-manager entry for an http view activity plus a custom tabs service whose binder
 * comes from the Browser class. The test first opens an item with no browser, then installs one,
 * starts a screen so the app binds the service and gets a session, and opens the item again. From
 * the started intent it reads the menu items and their pending intents, fires navigation events
 * through the session Browser kept, and polls the view history database.
 */
package app.customtabs

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import flipboard.activities.FlipboardActivity
import flipboard.boxer.AppHarness
import flipboard.core.R
import flipboard.detail.DetailViewActivity
import flipboard.gui.section.SectionItemOpener
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import items.ItemWrapper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import settings.DisplayModeSettingsFragment

/** Custom tabs (issue 17): an item opens in the browser's custom tab with the app's actions, and is kept in the reading history. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CustomTabsTest {
    /** The browser of this host: a custom tabs service that keeps the session the app opens. */
    class Browser : CustomTabsService() {
        /**
         * Each override just accepts or declines; newSession is the only one with an effect.
         */
        override fun warmup(flags: Long) = true
        /**
         * Keeps the token so the test can later reach the app's callback and send navigation
         * events as a browser would.
         */
        override fun newSession(sessionToken: CustomTabsSessionToken): Boolean { session = sessionToken; return true }
        override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: MutableList<Bundle>?) = true
        override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = true
        override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri) = false
        override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?) = 0
        override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
        override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false

        companion object {
            /**
             * Lives in the companion so the test can reach it whichever instance was bound;
             * nothing resets it between tests.
             */
            var session: CustomTabsSessionToken? = null
        }
    }

    @Before
    fun setUp() = AppHarness.pointAppAt(AppHarness.startServer())

    @After
    fun tearDown() {
        // The launcher's session is the process's: the browser of this test goes away with it.
        shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.forEach {
            // The component matches the tabs service that installBrowser registers.
            it.onServiceDisconnected(ComponentName("org.example.browser", "org.example.browser.Tabs"))
        }
        AppHarness.unpointApp()
    }

    private fun installBrowser() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        val page = ComponentName("org.example.browser", "org.example.browser.Page")
        // Registers the browser's page activity with a default-category VIEW filter for the http
        // scheme, so it resolves as a browser.
        pm.addActivityIfNotPresent(page)
        pm.addIntentFilterForActivity(page, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        val tabs = ComponentName("org.example.browser", "org.example.browser.Tabs")
        pm.addServiceIfNotPresent(tabs)
        // The service answers the custom tabs connection action, which marks the browser as
        // supporting custom tabs.
        pm.addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        // Creates one Browser service and hands its binder to every bindService call for the tabs
        // component.
        val binder = Robolectric.setupService(Browser::class.java).onBind(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        shadowOf(app).setComponentNameAndServiceForBindService(tabs, binder)
    }

    @Test
    fun anItemOpensInTheBrowsersCustomTabWithTheAppsActionsOrFallsBackWithoutOne() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).also {
            it.get().setTheme(R.style.AppTheme)
            it.setup()
        }.get()
        // getOrCreateSection gives a section of the current user, in contrast to the food section
        // built later.
        val section = FlipboardManager.instance.currentUser.getOrCreateSection("flipboard/topic%2Fscience", "Science", null, "flipboard", null, false)
        val feedItem = FeedItem().apply {
            id = "tab-1"; type = FeedItem.TYPE_POST; title = "Comet returns"; sourceURL = "https://news.example/comet"
            sourceDomain = "news.example"; service = "flipboard"; canShareUrl = true
        }
        section.items = listOf(feedItem)
        @Suppress("UNCHECKED_CAST")
        val item = feedItem.toValidItem(false) as ItemWrapper<FeedItem>

        // No browser with custom tabs: the launcher says so and opens nothing; the caller opens the item another way.
        assertFalse(CustomTabsLauncher.openCustomTab(activity, section, item, "test", -1, false))
        // Null means nothing was started.
        assertNull(shadowOf(activity).nextStartedActivity)

        installBrowser()
        // A screen of the app binds the browser's service as it starts; its session comes when the service is connected.
        Robolectric.buildActivity(FlipboardActivity::class.java).also { it.get().setTheme(R.style.AppTheme); it.setup() }
        // Idling delivers the service connection, after which the launcher holds a session.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(CustomTabsLauncher.session)
        assertTrue(CustomTabsLauncher.openCustomTab(activity, section, item, "test", -1, false))

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://news.example/comet", started.dataString)
        // The intent goes straight to the installed browser's package.
        assertEquals("org.example.browser", started.`package`)
        @Suppress("DEPRECATION")
        val menu = started.getParcelableArrayListExtra<Bundle>(CustomTabsIntent.EXTRA_MENU_ITEMS)!!
        // Four menu items in this order; Share is at index 3, which the steps below use.
        assertEquals(listOf("Like", "Comment", "Flip", "Share"), menu.map { it.getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE) })
        // Remote views for the tab's secondary toolbar are set as well.
        assertNotNull(started.getParcelableExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS))

        // The tab is shown: the item goes into the reading history.
        Browser.session!!.callback!!.onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null)
        shadowOf(Looper.getMainLooper()).idle()
        val dao = ViewHistoryDatabase.getInstance().viewHistoryDao()
        var kept = emptyList<String>()
        for (i in 0 until 50) {
            // runBlocking calls the suspending DAO from the test thread; the loop polls up to 50
            // times at 100 ms, since the write completes off the main thread.
            kept = runBlocking { dao.getEntries(1, true, 10) }.map { it.id }
            if (kept.isNotEmpty()) break
            Thread.sleep(100)
        }
        // The history holds only this one item.
        assertEquals(listOf("tab-1"), kept)

        // The tab's Share menu item reaches the app's receiver, which opens the share screen for the item.
        @Suppress("DEPRECATION")
        (menu[3].getParcelable<PendingIntent>(CustomTabsIntent.KEY_PENDING_INTENT))!!.send()
        // Idling delivers the broadcast the pending intent sends.
        shadowOf(Looper.getMainLooper()).idle()
        val share = shadowOf(activity).nextStartedActivity
        // The share screen shows up as the next activity started from this activity.
        assertEquals(IntentShareActivity::class.java.name, share.component?.className)

        // A tap on an item of a section follows the display-mode setting: the custom tab, else the app's web view.
        SectionItemOpener.open(item, section, null, activity, false, null, "test")
        // Custom tabs are on, so the tap goes to the browser.
        assertEquals("org.example.browser", shadowOf(activity).nextStartedActivity.`package`)
        // A global flag; the finally block turns it back on for later code.
        DisplayModeSettingsFragment.customTabsEnabled = false
        try {
            SectionItemOpener.open(item, section, null, activity, false, null, "test")
            val page = shadowOf(activity).nextStartedActivity
            assertEquals(DetailViewActivity::class.java.name, page.component?.className)
            // The detail view receives the item list, whose single item carries the same source
            // URL.
            assertEquals("https://news.example/comet", page.getParcelableArrayListExtra<flipboard.item.ValidItem>(DetailViewActivity.extraItemsKey)!!.single().sourceURL)
        } finally {
            DisplayModeSettingsFragment.customTabsEnabled = true
        }
        // An item of a section the user does not follow: it reaches the history, and Share opens the share sheet.
        val other = Section("flipboard/topic%2Ffood", "Food", null, "flipboard", null, false)
        val dish = FeedItem().apply { id = "tab-2"; type = FeedItem.TYPE_POST; title = "Soup"; sourceURL = "https://news.example/soup"; sourceDomain = "news.example"; service = "flipboard"; canShareUrl = true }
        other.items = listOf(dish)
        @Suppress("UNCHECKED_CAST")
        assertTrue(CustomTabsLauncher.openCustomTab(activity, other, dish.toValidItem(false) as ItemWrapper<FeedItem>, "test", -1, false))
        Browser.session!!.callback!!.onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null)
        // Polls until tab-2 appears, idling the main looper on each pass.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            kept = runBlocking { dao.getEntries(1, true, 10) }.map { it.id }
            if ("tab-2" in kept) break
            Thread.sleep(100)
        }
        assertTrue(kept.toString(), "tab-2" in kept)
        @Suppress("DEPRECATION")
        val shareTab2 = shadowOf(activity).nextStartedActivity.getParcelableArrayListExtra<Bundle>(CustomTabsIntent.EXTRA_MENU_ITEMS)!![3]
        @Suppress("DEPRECATION")
        shareTab2.getParcelable<PendingIntent>(CustomTabsIntent.KEY_PENDING_INTENT)!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Builds the share activity from the intent the receiver started, so the test can check
        // what that activity starts in turn.
        val sharing = Robolectric.buildActivity(IntentShareActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // A chooser action means the share sheet was opened.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(sharing).nextStartedActivity.action)
    }
}
