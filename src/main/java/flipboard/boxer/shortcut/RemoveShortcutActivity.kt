/*
 * Logs a tap on the remove-icon shortcut, then shows a confirm dialog whose positive button hides
 * the app icon through LauncherShortcutManager. The dismiss listener ends the activity together
 * with the dialog.
 */
package flipboard.boxer.shortcut

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import flipboard.briefings.app.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.LauncherShortcutManager
import app.zalbenor.BaseActivity

/**
 * Asks whether to remove the app icon from the app drawer and closes once the dialog is dismissed.
 */
class RemoveShortcutActivity : BaseActivity() {
    override fun getScreenName() = "remove_shortcut"

    /**
     * The event and the dialog both come from onCreate, which does not check savedInstanceState,
     * so a recreated activity logs the tap again and shows a new dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val event = UsageEvent.create(
            UsageEvent.EventAction.tap_action,
            UsageEvent.EventCategory.general
        )
        event.set(
            UsageEvent.CommonEventData.type,
            "remove_flipboard_icon"
        )
        event.set(
            UsageEvent.CommonEventData.nav_from,
            "shortcut_action"
        )
        event.submit()

        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.remove_flipboard_icon_message)
        builder.setPositiveButton(
            R.string.remove_flipboard_icon_from_app_drawer
        ) { dialog, which ->
            LauncherShortcutManager.removeFlipboardIcon(
                this,
                isShow = false,
                trackWithCoreshim = true,
                "shortcut_action"
            )
        }
        builder.setNegativeButton(R.string.cancel_button, null)
        // AlertDialog buttons dismiss the dialog, so this listener runs after either button or a
        // cancel. The removal call therefore happens before finish, and a cancel just closes the
        // activity.
        builder.setOnDismissListener {
            finish()
        }
        val dialog = builder.create()
        dialog.show()
    }
}
