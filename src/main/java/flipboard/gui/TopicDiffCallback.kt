/*
 * DiffUtil callback for TopicInfo lists: same item means the same instance, same contents means
 * equal by equals.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {
    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        return oldItem == newItem
    }

    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo): Boolean {
        return oldItem === newItem
    }
}
