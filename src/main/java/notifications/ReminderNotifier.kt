package notifications

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.notification.BaseNotification
import app.notification.FirstLaunchReminderNotification
import app.util2.PendingIntentFlags
import flipboard.service.FlipboardManager

/**
 * The first-launch reminder: leaving the first-launch cover unfinished leaves a reminder due a day
 * later (an alarm then posts [FirstLaunchReminderNotification]); coming back to the cover, or opening
 * it from the reminder, clears the reminder (its alarm, and takes down its notification, id 4).
 */
object ReminderNotifier {
    const val KEY_REMINDER_DUE = "first_launch_reminder_due"
    private const val REMINDER_NOTIFICATION_ID = 4
    private const val REMINDER_DELAY_MS = 24 * 60 * 60 * 1000L

    @JvmStatic
    fun clearPending() {
        FlipboardManager.instance.prefs.edit().remove(KEY_REMINDER_DUE).apply()
        BaseNotification.cancel(FlipboardManager.instance.appContext, REMINDER_NOTIFICATION_ID)
        alarms().cancel(alarmIntent())
    }

    @JvmStatic
    fun onActivityResumed(activity: Activity) = clearPending()

    /** A cover destroyed for a configuration change is coming back at once: no reminder. */
    @JvmStatic
    fun onActivityDestroyed(activity: Activity) {
        if (activity.isChangingConfigurations) return
        val due = System.currentTimeMillis() + REMINDER_DELAY_MS
        FlipboardManager.instance.prefs.edit().putLong(KEY_REMINDER_DUE, due).apply()
        alarms().set(AlarmManager.RTC_WAKEUP, due, alarmIntent())
    }

    private fun alarms() = FlipboardManager.instance.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun alarmIntent(): PendingIntent = FlipboardManager.instance.appContext.let {
        PendingIntent.getBroadcast(it, REMINDER_NOTIFICATION_ID, Intent(it, Receiver::class.java),
                PendingIntentFlags.applyMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
    }

    /** The reminder's alarm: posts the reminder while it is still due and the first launch unfinished. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val manager = FlipboardManager.instance
            if (manager.isFirstLaunch && manager.prefs.contains(KEY_REMINDER_DUE)) FirstLaunchReminderNotification().show(context, "general_flipboard")
        }
    }
}
