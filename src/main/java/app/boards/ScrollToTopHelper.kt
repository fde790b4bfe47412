package app.boards

import ads.UserCommsManager
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.service.ConfigSettingsLoader

/**
 * The home screen's "continue where you left off": when the home carousel is built again, the server's
 * user comm of that name (if it holds one) is shown over [rootView]. With the user comms API off, a feed
 * offers it itself once it returns to its top ([FeedScrollHost.showUndoScrollToTopSnackbar]).
 */
object ScrollToTopHelper {
    fun showUndoScrollToTopSnackbar(activity: FlipboardActivity, rootView: View) {
        if (!ConfigSettingsLoader.getConfig().disableUserCommsApi) {
            UserCommsManager.showUserComm(activity, "continue_where_you_left_off_snackbar", rootView, onError = {})
        }
    }
}
