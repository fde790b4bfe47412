/*
 * Holds the TopicTagView that TopicSelectionAdapter binds each topic into.
 */
package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

class TopicViewHolder(val topicTagView: TopicTagView) : RecyclerView.ViewHolder(topicTagView)
