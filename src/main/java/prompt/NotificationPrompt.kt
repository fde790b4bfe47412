package prompt

import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager

/**
 * Asks, once, a user whose notifications are turned off on the device to turn them on, after the
 * user has read the notifications list; yes opens the push notification settings.
 */
object NotificationPrompt {
    private const val KEY_SHOWN = "pref_notification_prompt_shown"

    fun show(activity: FlipboardActivity) {
        val prefs = FlipboardManager.instance.prefs
        if (prefs.getBoolean(KEY_SHOWN, false) || NotificationManagerCompat.from(activity).areNotificationsEnabled()) return
        prefs.edit().putBoolean(KEY_SHOWN, true).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.notification_prompt_title)
            .setMessage(R.string.notification_prompt_message)
            .setPositiveButton(R.string.notification_prompt_turn_on) { _, _ ->
                FLPreferenceActivity.launch(activity, FLPreferenceActivity.Page.PushNotifications)
            }
            .setNegativeButton(R.string.not_now_button, null)
            .show()
    }
}
