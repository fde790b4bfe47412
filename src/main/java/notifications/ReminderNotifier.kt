package notifications

import android.app.Activity
import app.notification.BaseNotification
import flipboard.service.FlipboardManager

/**
 * The first-launch reminder: leaving the first-launch cover unfinished leaves a reminder due a day
 * later; coming back to the cover, or opening it from the reminder, clears the reminder (and takes
 * down its notification, id 4).
 */
object ReminderNotifier {
    const val KEY_REMINDER_DUE = "first_launch_reminder_due"
    private const val REMINDER_NOTIFICATION_ID = 4
    private const val REMINDER_DELAY_MS = 24 * 60 * 60 * 1000L

    @JvmStatic
    fun clearPending() {
        FlipboardManager.instance.prefs.edit().remove(KEY_REMINDER_DUE).apply()
        BaseNotification.cancel2(FlipboardManager.instance.appContext, REMINDER_NOTIFICATION_ID)
    }

    @JvmStatic
    fun onActivityResumed(activity: Activity) = clearPending()

    /** A cover destroyed for a configuration change is coming back at once: no reminder. */
    @JvmStatic
    fun onActivityDestroyed(activity: Activity) {
        if (activity.isChangingConfigurations) return
        FlipboardManager.instance.prefs.edit().putLong(KEY_REMINDER_DUE, System.currentTimeMillis() + REMINDER_DELAY_MS).apply()
    }
}
