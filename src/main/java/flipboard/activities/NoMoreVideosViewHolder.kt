/*
 * Inflates the no-more-videos layout; the row has nothing to bind, so bind does nothing.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R

class NoMoreVideosViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_no_more_videos, parent, false)) {
    override fun bind(item: ViewItem) = Unit
}
