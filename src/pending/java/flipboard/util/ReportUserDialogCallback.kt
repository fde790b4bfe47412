/*
 * On the positive button only, passes its two strings, the section and the activity unchanged to
 * SocialHelper.FlagDialogs.flagUser2; no other button is overridden.
 */
package flipboard.util

import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

class ReportUserDialogCallback(
    private val s: String,
    private val section: Section,
    private val activity: FlipboardActivity,
    private val s1: String
) : DialogCallback() {
    override fun onPositive(dialog: DialogFragment) {
        SocialHelper.FlagDialogs.flagUser2(s, section, activity, s1)
    }
}
