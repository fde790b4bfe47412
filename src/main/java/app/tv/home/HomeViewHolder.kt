/*
 * Base holder for home rows; each subclass casts the HomeItem to its own row type in bind.
 */
package app.tv.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class HomeViewHolder constructor(
        itemView: View
) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: HomeItem)
}
