/*
 * Routes the link properties that BranchProvider returns after setup into the app's handlers.
 * Non-null properties are saved, then used to open the app and update deep-link properties. Null
 * opens the app with no URL.
 */
package com.flipboard.branch

import android.app.Activity
import androidx.lifecycle.ViewModel
import branch.BranchProvider
import com.flipboard.data.models.BranchProperties

class BranchViewModel(
    private val branchProvider: BranchProvider,
    private val branchHelper: BranchHelper,
    private val openAppFunction: (String?) -> Unit,
    private val updateDeepLinkProperties: (String?, String?) -> Unit
) : ViewModel() {
    private fun onPropertiesReceived(branchProperties: BranchProperties?) {
        if (branchProperties != null) {
            branchHelper.save(branchProperties)
            // Saving comes first, so the helper has already stored these properties when its open
            // URL is read.
            openAppFunction(branchHelper.openAppUrl())
            updateDeepLinkProperties(branchProperties.deepLinkKey, branchProperties.deepLinkValue)
        } else {
            // Deep-link properties are not updated when no properties arrive.
            openAppFunction(null)
        }
    }

    fun setupBranch(
        activity: Activity,
        branchSetupCompleteListener: (BranchProperties?) -> Unit
    ) {
        branchProvider.setup(activity) { newProperties ->
            onPropertiesReceived(newProperties)
            // The caller's listener runs last, after routing, and receives the same possibly-null
            // properties.
            branchSetupCompleteListener(newProperties)
        }
    }
}
