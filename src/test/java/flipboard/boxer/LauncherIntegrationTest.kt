/*
 * Drives the launcher-facing entry points of the briefing through the manifest. A categories
 * broadcast is read back through the configuration provider. The Flipboard icon alias and the
 * "Remove" shortcut in its shortcuts XML lead to a confirmation dialog. Card-update broadcasts
 * fill card content from the server. Each test starts the server and writes the URL settings
 * before the lazy Application exists, and removes the settings afterwards; send limits broadcasts
 * to the app's package and waits 300 ms.
 */
package flipboard.boxer

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import app.welnetix.InstanceCard
import app.welnetix.WelnetixCardManager
import flipboard.activities.LaunchActivity
import flipboard.boxer.shortcut.RemoveShortcutActivity
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardUrlHandler
import flipboard.service.PreferencesStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.xmlpull.v1.XmlPullParser
import replacementserver.ReplacementServer
import welnetix.cards.CardContentManager
import welnetix.cards.CardHost
import welnetix.cards.CardProvider

/**
 * The launcher's ways into the briefing (issue 18): the categories it sets and reads, the shortcut it removes and
 * the partner cards it asks for, each through the manifest's receiver, provider or activity.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LauncherIntegrationTest {
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        server = AppHarness.startServer()
        AppHarness.pointAppAt(server)
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    private fun send(intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(intent.setPackage(app.packageName))
        AppHarness.settle(300)
    }

    @Test
    fun theLauncherSavesItsCategoriesAndReadsThePickedOnesBack() {
        // unknown ids are dropped; the rest are kept and read back in the briefing's topic order
        send(Intent("flipboard.boxer.intent.action.UPDATE_CATEGORIES")
                .putStringArrayListExtra("categories", arrayListOf("sports", "no-such-topic", "news")))
        val cursor = RuntimeEnvironment.getApplication().contentResolver
                .query(Uri.parse("content://flipboard.boxer.app.configuration/categories"), null, null, null, null)!!
        // Reads the category column row by row until moveToNext reports the end.
        val rows = generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow("category")) else null }.toList()
        assertEquals(listOf("news", "sports"), rows)
        // a list with no known id leaves the pick as it was
        send(Intent("flipboard.boxer.intent.action.UPDATE_CATEGORIES").putStringArrayListExtra("categories", arrayListOf("nothing")))
        // The pick still reads as news, sports, so a list with no known id did not clear it.
        assertEquals(listOf("news", "sports"), flipboard.boxer.settings.TopicManager.getInstance().sortedPickedTopics)
    }

    @Test
    fun removingTheShortcutRemembersTheChoiceAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        val drawer = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Maps each launcher entry's class name to its targetActivity; targetActivity is null for
        // plain activities and set for an alias.
        fun drawerIcons() = app.packageManager.queryIntentActivities(drawer, 0).associate { it.activityInfo.name to it.activityInfo.targetActivity }
        val alias = "flipboard.activities.LaunchActivityAliasForBriefing"
        // The Flipboard icon is off as the manifest declares it; switched on (as the shortcut manager does), it opens the router
        assertEquals(setOf("flipboard.boxer.gui.LaunchActivity"), drawerIcons().keys)
        app.packageManager.setComponentEnabledSetting(ComponentName(app, alias), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        assertEquals(LaunchActivity::class.java.name, drawerIcons()[alias])
        // The icon's "Remove" shortcut, as the launcher reads it from the icon's shortcuts file, opens the removal
        val shortcuts = app.packageManager.getActivityInfo(ComponentName(app, alias), PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts")
        val xml = app.resources.getXml(shortcuts)
        // Skips parser events until the first start tag named "intent"; only the first shortcut's
        // intent is checked.
        while (!(xml.next() == XmlPullParser.START_TAG && xml.name == "intent")) Unit
        val target = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "targetClass")
        assertEquals(RemoveShortcutActivity::class.java.name, target)
        val activity = AppHarness.start(Intent(Intent.ACTION_VIEW).setClassName(app, target))
        // The removal activity shows its confirmation as an AlertDialog; pressing the positive
        // button stands in for the user's choice.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.settle(100)
        // The lookup default is true, so false proves the choice was written.
        assertFalse(PreferencesStore.getSettingsPreferences().getBoolean("userWantsFlipboardIcon", true))
        // The alias no longer shows up in the launcher query, so pressing the button also disabled
        // it.
        assertFalse(alias in drawerIcons())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theCardHostsUpdateFillsTheNewsCardFromTheServer() {
        // installed and the saved instance cards are process-wide state, so both are reset in
        // finally to keep later tests unaffected.
        CardHost.installed = true
        try {
            val placement = app.welnetix.WelnetixCardManager.getPlacementId()
            send(Intent(CardProvider.ACTION_UPDATE).putExtra(CardProvider.EXTRA_CARD_IDS, intArrayOf(placement)))
            // The card fetch goes over the network, so the test allows 3 s before reading the
            // content.
            AppHarness.settle(3000)
            val card = CardContentManager.getInstance().getCardContent(placement)!!
            assertEquals("City council approves new river bridge", card.data["tag_data_3"]?.text)
            // A topic card the user placed: its "View more" (a flipboard:// link, no component) opens the topic in the app
            val seat = WelnetixCardManager.getCardIds().first()
            // Places a news topic card on the first card id; the second update fills that seat.
            WelnetixCardManager.saveInstanceCards(listOf(InstanceCard(seat, WelnetixCardManager.findNewsRemoteId()!!, "News", true)))
            send(Intent(CardProvider.ACTION_UPDATE).putExtra(CardProvider.EXTRA_CARD_IDS, intArrayOf(seat)))
            AppHarness.settle(3000)
            val viewMore = CardContentManager.getInstance().getCardContent(seat)!!.data["tag_data_35"]!!.intent!!
            val app = RuntimeEnvironment.getApplication()
            // The "View more" intent names no component, so the test resolves it the way the
            // system would, and it must land on FlipboardUrlHandler.
            assertEquals(FlipboardUrlHandler::class.java.name, app.packageManager.resolveActivity(viewMore, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name)
            // Emptying the started-activity queue makes the next read return what
            // FlipboardUrlHandler itself starts.
            shadowOf(app).clearNextStartedActivities()
            AppHarness.start(viewMore)
            assertEquals(WelnetixCardManager.findNewsRemoteId(), shadowOf(app).nextStartedActivity.getStringExtra(SectionLinkHandler.EXTRA_SECTION_ID))
        } finally {
            CardHost.installed = false
            WelnetixCardManager.saveInstanceCards(emptyList())
        }
    }
}
