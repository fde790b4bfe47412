/*
 * Holds the inflated package_divider layout. Binding does nothing, so the row looks only as the
 * layout defines it.
 */
package app.feed

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.service.Section

internal class PackageDividerViewHolder(parent: ViewGroup) :
    FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_divider, parent, false)) {

    override fun bind(packageItem: PackageItem, section: Section) {
        // nothing to do
    }
}
