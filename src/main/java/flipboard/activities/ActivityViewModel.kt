package flipboard.activities

import androidx.lifecycle.ViewModel

/**
 * Holds activity result listeners and state flags.
 */
open class ActivityViewModel : ViewModel() {
    /**
     * Held in a ViewModel, so these outlive configuration changes. The map is null until assigned.
     */
    var activityResults: Map<Int, FlipboardActivity.ActivityResultListener>? = null
    var isSheetShown = false
    var isLoading = false
    var isFinishing = false
}
