/*
 * Reports the injected branch provider's active state, read fresh on each access.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import branch.BranchProvider

class FirstLaunchCoverViewModel(private val branchProvider: BranchProvider) : ViewModel() {
    val isBranchActive: Boolean get() = branchProvider.isActive
}
