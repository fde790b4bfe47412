/*
 * A base RecyclerView holder whose subclasses render one PackageItem within the given Section.
 */
package app.feed

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import flipboard.service.Section

abstract class FeedItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(valid: PackageItem, section: Section)
}
