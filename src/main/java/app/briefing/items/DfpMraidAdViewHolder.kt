package app.briefing.items

import android.view.ViewGroup

/**
 * Holds an Ad Manager banner ad: the ad's view is moved into this row's container, as the briefing's
 * ad container row does it.
 */
internal class DfpMraidAdViewHolder(container: ViewGroup) : AdContainerViewHolder(container)
