/*
 * Entry activity that routes to another screen and then finishes itself. It exits at once when it
 * is not the task root, unless it was started from a custom shortcut. Otherwise it sets the
 * orientation, tracks widget launches and picks the next screen. On first launch, a valid stored
 * Play Store referral is opened and then cleared, and without one the first-launch flow starts. On
 * later launches, the home screen matching homeLayout opens.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import app.json.JsonHelper
import toolbox.FirstLaunch
import toolbox.FlipItReferrals
import tracking.LaunchTracker

class LaunchActivity : AppCompatActivity() {

    companion object Launcher {
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, sectionIdToOpen: String? = null): Intent {
            // Only HOME_CAROUSEL chooses the carousel home. Every other layout value falls through
            // to the tablet table-of-contents screen.
            return if (FlipboardManager.instance.homeLayout == FlipboardManager.HomeLayout.HOME_CAROUSEL) {
                HomeCarouselActivity.createIntent(context, navFrom, sectionIdToOpen = sectionIdToOpen)
            } else {
                TabletTocActivity.createIntent(context, navFrom, sectionIdToOpen = sectionIdToOpen)
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        val fromCustomShortcut = intent
            .getBooleanExtra("from_custom_shortcut", false)

        // Another activity already sits below this one in the task, so finishing returns the user
        // there instead of restarting the flow.
        if (!isTaskRoot && !fromCustomShortcut) {
            finish()
            return
        }

        if (fromCustomShortcut) {
            FlipboardManager.instance.setLaunchSource("app_icon")
        }

        // Tablets follow the user's rotation preference, while other devices are locked to
        // portrait.
        requestedOrientation = if (FlipboardManager.instance.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        if (intent.getStringExtra("launch_from") == "widget") {
            LaunchTracker.trackWidgetLaunch(intent, null, null, null)
        }

        if (FlipboardManager.instance.isFirstLaunch) {
            val key = "key_playstore_flipit_redirect"
            // A missing or blank preference becomes null and skips JSON parsing, so isValid
            // receives null in that case.
            val lengthenedURLResponse = FlipboardManager.instance.prefs.getString(key, null)
                .takeIf { !it.isNullOrBlank() }
                ?.also {
                    if (Logger.MAIN.isEnabled) Log.i(
                        Logger.tag,
                        "LaunchActivity has a playstore referral"
                    )
                }
                ?.let { JsonHelper.fromJson(it, LengthenURLResponse::class.java) }

            if (FlipItReferrals.isValid(lengthenedURLResponse)) {
                if (Logger.MAIN.isEnabled) Log.i(
                    Logger.tag,
                    "LaunchActivity handling flipit referral"
                )
                FlipItReferrals.open(
                    this,
                    lengthenedURLResponse!!.result,
                    "firstlaunch",
                    null
                )
                // The stored referral is removed after it is opened, so a later first-launch pass
                // does not open it again.
                val editor = FlipboardManager.instance.prefs
                    .edit()
                editor.remove(key)
                editor.apply()
            } else {
                if (Logger.MAIN.isEnabled) Log.i(
                    Logger.tag,
                    "LaunchActivity - either no or not a valid lengthenURLResponse"
                )
                startActivity(
                    FirstLaunch.createIntent(this, "firstlaunch").apply {
                        // Tells the first-launch flow to subscribe to the Play Store referral,
                        // since no valid stored one was found.
                        putExtra("subscribe_to_play_store_referral", true)
                    }
                )
            }
        } else {
            // Later launches go straight to the home screen chosen by createIntent, with the
            // transition animation turned off.
            startActivity(createIntent(this, "startup"))
            overridePendingTransition(0, 0)
        }

        // Every path that reaches this point finishes the activity, so it never stays in the back
        // stack.
        finish()
    }
}
