/*
 * Shows an alert that favorites are full, with a button that opens the favorites reorder sheet and
 * a not-now button.
 */
package app.boards

import app.util2.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.EduSheetBuilder
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.toolbox.usage.UsageEvent

/**
 * messageArg is formatted into the message text. onDismiss is passed only to the reorder sheet, so
 * choosing not now never calls it.
 */
fun showFavoritesFullAlert(activity: FlipboardActivity, messageArg: String?, onDismiss: (() -> Unit)?) {
    val title = activity.getString(R.string.favorites_full_alert_title)
    val message = StringFormatter.format(activity.getString(R.string.favorites_full_alert_message_format), messageArg)

    val alert = EduSheetBuilder.createFromText(activity, title, message)
    alert.setPrimaryAction(R.string.favorites_full_edit_home_button_title) {
        FavoritesReorderSheet(activity, UsageEvent.MethodEventData.favorites_full, onDismiss).show()
    }
    alert.setSecondaryAction(R.string.not_now_button)
    alert.show()
}
