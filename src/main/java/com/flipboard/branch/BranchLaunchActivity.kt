/*
 * Starts Branch setup when created and closes itself once setup reports back.
 */
package com.flipboard.branch

import android.os.Bundle
import androidx.activity.viewModels
import app.zalbenor.BaseActivity

class BranchLaunchActivity : BaseActivity() {
    private val viewModel by viewModels<BranchViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The received properties are ignored here, because the view model has already routed them
        // before this callback runs.
        viewModel.setupBranch(this) { finish() }
    }
}
