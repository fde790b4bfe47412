package flipboard.gui.section

import app.util2.observeOnMain
import app.util2.subscribeOnIo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import messages.AppLogger

/** What the section menu of a user's profile does to that user: block or unblock, report. */
object ProfileUserActions {

    /** Blocks the profile's user, or unblocks one the user blocked; the blocked users are fetched again after. */
    @JvmStatic
    fun toggleBlockUser(section: Section, activity: FlipboardActivity) {
        val userId = section.tocSection.userid ?: return
        val user = FlipboardManager.instance.currentUser
        val network = FlipboardManager.instance.apiClient.flapNetwork
        val request = if (user.isBlocked(userId)) network.unblock(listOf(userId), "flipboard") else network.block(listOf(userId), "flipboard")
        request.subscribeOnIo()
            .observeOnMain()
            .subscribe({ user.refreshBlockedUsers() }, { AppLogger.showMessage(activity, R.string.something_wrong_error_message) })
    }

    /** Asks to confirm, then reports the user with [userId] from this section. */
    @JvmStatic
    fun showReportUserDialog(activity: FlipboardActivity, userId: String, authorName: String, section: Section) {
        MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.report_user_dialog_title, authorName))
            .setPositiveButton(R.string.report_user_confirm) { _, _ ->
                FlipboardManager.instance.apiClient.flapNetwork.flagUser(userId, section.remoteId)
                    .subscribeOnIo()
                    .observeOnMain()
                    .subscribe({ AppLogger.showMessage(activity, R.string.report_user_sent) },
                        { AppLogger.showMessage(activity, R.string.something_wrong_error_message) })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
