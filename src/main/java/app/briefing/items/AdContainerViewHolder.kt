/*
 * List row holder that shows one ad runtime's view inside its container.
 */
package app.briefing.items

import android.view.ViewGroup
import flipboard.service.AdRuntime

internal open class AdContainerViewHolder(private val container: ViewGroup) : ListViewHolder(container) {

    fun bind(adHolder: AdRuntime.AdHolder) {
        (adHolder.view.parent as? ViewGroup)?.removeView(adHolder.view)
        container.removeAllViews()
        container.addView(adHolder.view)
    }
}
