/*
 * Wraps the Helpshift SDK. initialize installs it with per-app options and, until a token has been
 * registered, fetches an FCM token to hand to registerPushToken. The three screen entry points
 * each sync the user's login state first and then pass freshly built metadata. handleNotification
 * claims only pushes whose origin is helpshift.
 */
package ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ActivityInfo
import app.notify.FcmRegistrar
import app.util2.DisplayUtils
import app.util2.lazyDelegate
import flipboard.core.R
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.toolbox.usage.UsageEvent
import prefs.PreferenceKey
import com.helpshift.Helpshift
import java.util.Locale

object HelpshiftSupport {

    /**
     * Persisted boolean created lazily on first access. Once it is true, later initialize calls
     * skip the token fetch.
     */
    private var isFcmTokenRegistered by lazyDelegate {
        PreferenceKey.factory.booleanKey(
            PreferencesStore.getSettingsPreferences(),
            "helpshift_x_fcm_key_registered",
            false
        )
    }

    /**
     * Builds a new map on each call, so locale, display metrics and user ids reflect the moment a
     * screen opens. Each custom field is a map with type "singleline" and a value.
     */
    private fun buildMetadata(context: Context): MutableMap<String, Any> = mutableMapOf<String, Any>().apply {
        val locale = Locale.getDefault()
        put(
            "tags",
            mutableListOf<String>().apply {
                if (DisplayUtils.isBundledBuild(context)) add("bundled")
                // Only a Chinese-language locale adds its full locale string as a tag, for example
                // "zh_CN".
                if (Locale.CHINESE.language == locale.language) add(locale.toString())
            }.toTypedArray()
        )
        put(
            "customIssueFields",
            mutableMapOf<String, Any>().apply {
                val fm = FlipboardManager.instance
                put("udid", mapOf("type" to "singleline", "value" to fm.udid))
                put("tuuid", mapOf("type" to "singleline", "value" to fm.tuuid))
                put("ui_style", mapOf("type" to "singleline", "value" to fm.homeLayout.name))
                with(DisplayUtils.metrics) {
                    // For example, "1080x1920, densityScale=3.0".
                    put(
                        "display_info",
                        mapOf(
                            "type" to "singleline",
                            "value" to "${widthPixels}x$heightPixels, densityScale=$density"
                        )
                    )
                    put(
                        "font_scale",
                        mapOf(
                            "type" to "singleline",
                            "value" to scaledDensity.toString()
                        )
                    )
                }
                put(
                    "content_guide_edition", mapOf(
                        "type" to "singleline",
                        "value" to ContentGuideManager.locale
                    )
                )
            }
        )
    }

    private fun updateUserIdentity() {
        val currentUser = FlipboardManager.instance.currentUser
        // Logs out when there is no account, so an earlier identity is not carried into the
        // conversation.
        if (currentUser.isAccountMissing) {
            Helpshift.logout()
        } else {
            // Without a "flipboard" service account, the email and name values passed to login are
            // null.
            val serviceAccount = currentUser.findAccountByService("flipboard")
            Helpshift.login(
                mapOf(
                    "userId" to currentUser.uid,
                    "userEmail" to serviceAccount?.email,
                    "userName" to serviceAccount?.name
                )
            )
        }
    }

    fun initialize(application: Application) = Helpshift.install(
        application,
        if (FlipboardManager.instance.isBoxerApp) {
            "HELPSHIFT_PLATFORM_ID_ALT"
        } else {
            "HELPSHIFT_PLATFORM_ID"
        },
        "app.helpshift.example",
        mutableMapOf<String, Any>().apply {
            put("notificationIcon", R.drawable.flipboard_status_bar)
            // Portrait is forced only on phones; other devices leave orientation to the SDK.
            if (FlipboardManager.instance.isPhone) {
                put("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
        }
    ).also {
        // Runs after install returns. A null token leaves the flag false, so the next initialize
        // tries again.
        if (!isFcmTokenRegistered) {
            FcmRegistrar.fetchFcmToken { token: String? ->
                if (token != null) {
                    registerPushToken(token)
                }
            }
        }
    }

    fun handleNotification(data: Map<String, String>): Boolean {
        // Returns true when Helpshift took the push, so the caller can skip its own handling.
        return if (data.get("origin") == "helpshift") {
            Helpshift.handlePush(data)
            true
        } else {
            false
        }
    }

    fun registerPushToken(token: String) {
        // The flag is set before the SDK call, so a throwing registerPushToken still marks the
        // token as registered.
        isFcmTokenRegistered = true
        Helpshift.registerPushToken(token)
    }

    @JvmStatic
    fun openHelpshiftChat(activity: Activity, navFrom: String) {
        // The usage event with nav_from is submitted before the conversation opens.
        with(UsageEvent.create(UsageEvent.EventAction.open_helpshift_chat, UsageEvent.EventCategory.general)) {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
        updateUserIdentity()
        Helpshift.showConversation(activity, buildMetadata(activity))
    }

    @JvmStatic
    fun showFaqs(activity: Activity) {
        updateUserIdentity()
        Helpshift.showFAQs(activity, buildMetadata(activity))
    }

    fun showPublishConversation(activity: Activity, publishId: String) {
        updateUserIdentity()
        // publishId is passed as the FAQ identifier for the single-FAQ screen.
        Helpshift.showSingleFAQ(activity, publishId, buildMetadata(activity))
    }
}
