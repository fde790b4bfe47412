/*
 * Checks the two sign-in dialogs of the older screens by the intents their buttons start, since
 * neither the companion app nor the store runs here. setUp points the app at a started server and
 * registers a store activity that handles ACTION_VIEW for the market scheme, so the download
 * intent resolves. installFlipboard adds a flipboard.app package for the branch that expects the
 * app to be present. Each dialog activity is recorded through opened, and tearDown removes any of
 * their windows still attached, idles the main looper and unpoints the app.
 */
package flipboard.boxer.gui

import android.os.Looper
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import flipboard.boxer.AppHarness
import flipboard.boxer.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The sign-in prompts of the older screens (issue 19): the companion app and the store are the host, so the intent a
 * button starts is the result.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SignInPromptsTest {
    @Before
    fun setUp() {
        // Only the pointing matters here, so the server itself is not kept.
        AppHarness.pointAppAt(AppHarness.startServer())
        // the store is on the device, so the download intent resolves
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            // The activity must exist before an intent filter can be attached to it.
            addActivityIfNotPresent(ComponentName("com.android.vending", "Store"))
            addIntentFilterForActivity(ComponentName("com.android.vending", "Store"),
                    IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market"); addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    /**
     * Activities started in a test, whose windows tearDown removes.
     */
    private val shown = mutableListOf<android.app.Activity>()

    private fun opened(activity: android.app.Activity) = activity.also { shown += it }

    @After
    fun tearDown() {
        // Only windows still attached are removed, since removing a detached decor view would
        // throw.
        shown.forEach { a -> a.window.decorView.takeIf { it.isAttachedToWindow }?.let { a.windowManager.removeViewImmediate(it) } }
        shadowOf(Looper.getMainLooper()).idle()
        AppHarness.unpointApp()
    }

    private fun installFlipboard() {
        // Installed with enabled app info, so the dialog sees flipboard.app as present from then
        // on.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "flipboard.app"
            applicationInfo = ApplicationInfo().apply { packageName = "flipboard.app"; enabled = true }
        })
    }

    @Test
    fun signInWithoutTheFlipboardAppOpensTheStoreAndWithItTheAccountSelection() {
        val app = RuntimeEnvironment.getApplication()
        // The title comes from the extra_title extra.
        var dialog = opened(AppHarness.start(Intent(app, LoginDialog::class.java).putExtra("extra_title", "Sign in to follow")))
        assertTrue(AppHarness.visibleTexts(dialog).contains("Sign in to follow"))
        dialog.findViewById<android.view.View>(R.id.sign_in)!!.performClick()
        // Before the install, sign-in goes to the store with a referrer naming this campaign.
        val store = shadowOf(app).nextStartedActivity
        assertEquals("market://details?id=flipboard.app&referrer=utm_source%3Dbriefing%26utm_campaign%3Dbriefing_publisher",
                store.dataString)

        // Installed only after the first dialog, so each branch sees its own package state.
        installFlipboard()
        dialog = opened(AppHarness.start(Intent(app, LoginDialog::class.java)))
        dialog.findViewById<android.view.View>(R.id.sign_up)!!.performClick()
        // Started for a result from the dialog, so it is read from the activity's shadow rather
        // than the application's.
        val switch = shadowOf(dialog).nextStartedActivityForResult
        assertEquals("flipboard.intent.action.SWITCH_ACCOUNT", switch.intent.action)
        assertEquals("flipboard.app", switch.intent.`package`)
    }

    @Test
    fun installOpensTheStoreWithItsCampaignAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        // The campaign extra ends up in the store link's referrer.
        val dialog = opened(AppHarness.start(Intent(app, InstallFlipboardDialog::class.java).putExtra("extra_campaign", "briefing_detail")))
        dialog.findViewById<android.view.View>(R.id.install_flipboard)!!.performClick()
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.endsWith("utm_campaign%3Dbriefing_detail"))
        // The dialog finishes itself after starting the store.
        assertTrue(dialog.isFinishing)
        // Null shows the click started exactly one activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
