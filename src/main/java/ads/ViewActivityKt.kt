/*
 * Every accessor here delegates to activity(), which unwraps the view's context and casts it. A
 * host that is not a FlipboardActivity makes the cast throw ClassCastException.
 */
@file:JvmName("ViewActivityKt")

package ads

import android.view.View
import app.util2.DisplayUtils
import flipboard.activities.FlipboardActivity

fun View.activity(): FlipboardActivity {
    val context = this.context
    return DisplayUtils.unwrapContext(context) as FlipboardActivity
}

fun View.findActivity(): FlipboardActivity = activity()

fun View.activityOf(): FlipboardActivity = activity()

fun View.getActivity(): FlipboardActivity = activity()

/** The activity that hosts this view. */
val View.flipboardActivity: FlipboardActivity
    get() = activity()
