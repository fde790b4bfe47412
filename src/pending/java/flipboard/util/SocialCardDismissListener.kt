/*
 * On the dialog's positive click, calls IntentFactory.launch with the activity and the
 * "social_card" key; no other dialog event is overridden.
 */
package flipboard.util

import androidx.fragment.app.m_2
import ads.IntentFactory
import dialogs.DialogEventHandler
import flipboard.activities.FlipboardActivity

class SocialCardDismissListener(
    private val activity: FlipboardActivity
) : DialogEventHandler() {
    override fun onPositiveClick(dialog: m_2) {
        IntentFactory.launch(activity, "social_card")
    }
}
