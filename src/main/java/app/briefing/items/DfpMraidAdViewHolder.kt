package app.briefing.items

import android.view.ViewGroup
import flipboard.service.AdRuntime

/**
 * Holds an Ad Manager banner ad: the ad's view is moved into this row's container.
 */
class DfpMraidAdViewHolder(private val container: ViewGroup) : ListViewHolder(container) {

    fun bind(adHolder: AdRuntime.AdHolder) {
        (adHolder.view.parent as? ViewGroup)?.removeView(adHolder.view)
        container.removeAllViews()
        container.addView(adHolder.view)
    }
}
