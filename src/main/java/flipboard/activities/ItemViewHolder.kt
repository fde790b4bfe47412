package flipboard.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the video player's list ([VideoListAdapter]); [bind] shows the row's [ViewItem].
 */
abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: ViewItem)
}
