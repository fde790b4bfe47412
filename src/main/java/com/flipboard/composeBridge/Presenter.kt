/*
 * Contract for each screen the bridge activity hosts: a composable body, an optional lifecycle
 * observer and entry and exit transitions, which by default fade on tablets and slide vertically
 * on other devices while the underlying screen holds still.
 */
package com.flipboard.composeBridge

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleObserver
import flipboard.core.R

interface Presenter {
    val lifecycleObserver: LifecycleObserver?

    @Composable
    fun renderContent()

    val hasContentView: Boolean
        get() = false

    fun animateIn(activity: Activity, tablet: Boolean) {
        activity.overridePendingTransition(if (tablet) R.anim.fade_in else R.anim.slide_in_from_bottom, R.anim.stay)
    }

    fun animateOut(activity: Activity, tablet: Boolean) {
        activity.overridePendingTransition(R.anim.stay, if (tablet) R.anim.fade_out else R.anim.slide_out_to_bottom)
    }
}
