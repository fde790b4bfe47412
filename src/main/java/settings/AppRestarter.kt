/*
 * Restarts the app by scheduling a launch of LaunchActivity through AlarmManager and then killing
 * the current process. It also offers a confirmation dialog whose positive button runs that
 * restart.
 */
package settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import app.util2.PendingIntentFlags
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import flipboard.activities.LaunchActivity
import flipboard.core.R

object AppRestarter {
    /**
     * Completely restarts the app.
     */
    fun restartApp(context: Context) {
        // CLEAR_TASK together with NEW_TASK starts the relaunch in a fresh task, which works from
        // a non-Activity context and drops the old back stack.
        val intent = Intent(context, LaunchActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntentFlags.applyMutability(PendingIntent.FLAG_CANCEL_CURRENT, false))
        val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)
        // The alarm fires about 100 ms later in wall-clock time. If no AlarmManager is returned,
        // nothing is scheduled, but the process is still killed below.
        alarmManager?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        (context as? Activity)?.moveTaskToBack(true)
        // This must come after scheduling, because the pending alarm is what brings the app back.
        Process.killProcess(Process.myPid())
    }

    /**
     * Shows dialog to restart the app.
     *
     * Optionally, specify a message to display in the dialog in [message].
     */
    fun showRestartDialog(context: Context, title: String, message: String? = null) {
        // A null message falls back to the default restart text, and the negative button only
        // dismisses the dialog.
        DialogBuilder(context)
            .setTitle(title)
            .setMessage(message ?: context.getString(R.string.restart_dialog_text))
            .setPositiveButton("Close App") { _, _ -> restartApp(context) }
            .setNegativeButton(R.string.restart_dialog_button_later, null)
            .show()
    }
}
