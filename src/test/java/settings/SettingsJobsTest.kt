/*
 * Drives the settings screens under Robolectric against a local server started per test. One test
 * walks the settings host by clicking rows by title, checking which page shows and what each
 * choice stored. Another rebuilds the ad settings screen to see its page survive. A third confirms
 * a profile privacy change and checks which callback ran. setUp must clear AppCompat's delegate
 * list before any screen starts, and each pointAppAt is undone by unpointApp in tearDown.
 */
package settings

import ads.DayNightTheme
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import flipboard.boxer.AppHarness
import flipboard.preference.FLPreferenceActivity
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.SocialAccountDialogs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import widget.WidgetModule

/** The settings screens (issue 12): the host shows the settings list, its rows open their pages, a choice is stored. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingsJobsTest {
    @Before
    fun setUp() {
        // The theme change below makes every live AppCompat screen again; screens that earlier tests of this JVM left open
        // (their windows outlived those tests' loopers) are not this test's, so they are forgotten first.
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
                .get(null).let { (it as MutableCollection<*>).clear() }
        // The app talks to this test's server from here on.
        AppHarness.pointAppAt(AppHarness.startServer())
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Depth-first search in display order through nested groups such as categories; returns the
     * first row whose title matches exactly, or null if none does.
     */
    private fun find(group: PreferenceGroup, title: String): Preference? {
        for (i in 0 until group.preferenceCount) {
            val p = group.getPreference(i)
            if (p.title?.toString() == title) return p
            // A group that holds no match yields null and the search goes on with the next
            // sibling.
            if (p is PreferenceGroup) find(p, title)?.let { return it }
        }
        return null
    }

    @Test
    fun eachSettingsPageShowsAndStoresTheChoice() {
        val app = RuntimeEnvironment.getApplication()
        FLPreferenceActivity.start(app)
        val activity = AppHarness.start(shadowOf(app).nextStartedActivity) as FLPreferenceActivity
        // Looked up on each call because every navigation replaces the fragment in the content
        // container.
        fun page() = activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        fun click(title: String) {
            find(page().preferenceScreen, title)!!.performClick()
            // Makes the queued fragment switch happen now, so the next page() call sees the opened
            // page.
            activity.supportFragmentManager.executePendingTransactions()
            AppHarness.settle(300)
        }
        // Returns to the previous page at once; whether anything was popped is not checked.
        fun back() = activity.supportFragmentManager.popBackStackImmediate()
        assertEquals(SettingsFragment::class.java, page().javaClass)

        click("Mobile data"); assertEquals(MobileDataFragment::class.java, page().javaClass)
        // Choosing Wi-Fi only is what should store "disabled" as the mobile data setting.
        click("Wi-Fi only"); back()
        assertEquals("disabled", FlipboardManager.instance.networkManager.getMobileDataSetting())

        click("Open stories in"); click("In-app viewer"); back()
        assertFalse(DisplayModeSettingsFragment.customTabsEnabled)

        // The interval is read back through WidgetModule, so it checks the stored value, not the
        // row's look.
        click("Widget settings"); click("Every hour"); back()
        assertEquals(WidgetModule.WidgetModuleCompanion.UpdateInterval.HOUR, WidgetModule.getUpdateInterval())

        click("Content guide edition"); assertEquals(ContentGuideEditionFragment::class.java, page().javaClass)
        click("System default"); back()

        // a new theme applies at once: the screens are made again in it
        click("Theme"); click("Dark")
        // No back() follows: the choice recreates the screens, and only the saved mode is checked.
        assertEquals(DayNightTheme.ThemeMode.DARK, DayNightTheme.savedMode)
    }

    @Test
    fun theAdSettingsPageStaysWhenItsScreenIsMadeAgain() {
        // recreate() destroys and rebuilds the activity; the page in the content container must
        // still be the ad settings one.
        val page = Robolectric.buildActivity(PartnerAdsPreferenceActivity::class.java).setup().recreate().get()
        assertEquals(AdSettingsFragment::class.java, page.supportFragmentManager.findFragmentById(android.R.id.content)!!.javaClass)
    }

    @Test
    fun confirmingAProfilePrivacyChangeKeepsTheSwitchAsSet() {
        val app = RuntimeEnvironment.getApplication()
        FLPreferenceActivity.start(app)
        val activity = AppHarness.start(shadowOf(app).nextStartedActivity) as FLPreferenceActivity
        var ended = false
        var reverted = false
        // Asks for the opposite of the current privacy flag so the dialog proposes a real change;
        // the second callback flags the end, the third a revert.
        SocialAccountDialogs.showPrivateAccountDialog(activity, !FlipboardManager.instance.currentUser.privateProfile, {}, { ended = true }, { reverted = true })
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppHarness.settle()
        // Confirming must end the change without reverting the switch.
        assertTrue(ended)
        assertFalse(reverted)
    }
}
