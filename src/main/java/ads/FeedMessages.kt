@file:JvmName("FeedMessages")

package ads

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import flipboard.toolbox.usage.UsageEvent

/** Reports a failure that the user is not stopped by, with [message] saying where it happened. */
fun reportError(throwable: Throwable, message: String?) = CrashReporter.reportNonFatal(throwable, message)

/** Shows the text [messageRes] in a snackbar over [view] for [duration] (a Snackbar length, -1 for short). */
fun showSnackbar(view: View, context: Context, @StringRes messageRes: Int, duration: Int): Snackbar =
    Snackbar.make(view, context.getString(messageRes), duration).also { it.show() }

/** Reports a tap on "read more on Flipboard" ([target]) reached from [navFrom]. */
fun trackReadMoreTap(context: Context, navFrom: String, target: String) {
    UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.nav_from, navFrom)
        .set(UsageEvent.CommonEventData.target_id, target)
        .submit()
}
