/*
 * Binds the mute tip row. Once, at construction, it swaps the glyph in the message for a tinted
 * overflow icon. It also wires the dismiss button to the supplied callback; removing the row is
 * left to that callback.
 */
package app.briefing.items

import android.view.View
import android.widget.TextView
import flipboard.briefings.app.R
import messages.AppLogger
import app.util2.getDrawableCompat
import app.util2.resolveAttrData
import ads.replaceCharWithDrawable

class MuteEduViewHolder(
    view: View,
    onDismiss: () -> Unit,
) : ListViewHolder(
    view,
) {
    var shown = false

    init {
        // The !! makes construction fail if the layout lacks the message or button view.
        val message = view.findViewById<TextView>(R.id.homescreen_mute_edu_message)!!
        // Replace the "more" glyph in the message with the tinted overflow icon
        message.replaceCharWithDrawable(
            message.text,
            AppLogger.tint(
                view.context.getDrawableCompat(flipboard.core.R.drawable.ic_more_vert),
                view.context.resolveAttrData(flipboard.core.R.attr.textTertiary),
            ),
            '⋮',
        )

        view.findViewById<View>(R.id.homescreen_mute_edu_dismiss_button)!!.setOnClickListener {
            onDismiss()
        }
    }
}
