/*
 * Shows topics as selectable tags and keeps the set of selected topics, passing the whole set to
 * the listener after every tap. Selection is stored in selectedTopics by TopicInfo equality and is
 * reapplied to each tag on bind. An optional cap blocks new selections and reports through
 * maxSelectionReachedHandler. autoSelectFirst acts only on a later bind of position 0, so it has
 * to be set before the list is bound.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.core.R
import flipboard.model.TopicInfo

class TopicSelectionAdapter(private val selectionChangedListener: OnSelectionChangedListener?)
    : ListAdapter<TopicInfo, TopicViewHolder>(TopicDiffCallback()) {
    /**
     * getSelectedTopics and the listener both receive this same mutable instance, so holders of it
     * see later changes.
     */
    private val selectedTopics = mutableSetOf<TopicInfo>()
    private var maxSelectionCount: Int? = null
    private var maxSelectionReachedHandler: ((String) -> Unit)? = null
    private var autoSelectFirst: Boolean = false
    /**
     * Makes the auto-selection happen once per adapter, even though position 0 is rebound on
     * scrolling and on list updates.
     */
    private var firstAutoSelectDone = false

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        val topicInfo = getItem(position)
        holder.topicTagView.setTopicText(topicInfo.title)
        // The selection is restored from the set on every bind, because recycled views may still
        // show another topic's state.
        holder.topicTagView.isSelected = selectedTopics.contains(topicInfo)
        holder.topicTagView.setOnClickListener { _: View ->
            toggleTopicSelection(holder, topicInfo)
        }

        if (autoSelectFirst && !firstAutoSelectDone && position == 0) {
            firstAutoSelectDone = true
            // Goes through the same toggle as a tap, so the cap and the listener apply.
            toggleTopicSelection(holder, topicInfo)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
        val topicTagView = LayoutInflater.from(parent.context)
                .inflate(R.layout.simple_topic_tag_view, parent, false) as TopicTagView

        return TopicViewHolder(topicTagView)
    }

    /**
     * Updates the internal set of selected topic infos based on users interaction with topic fields and
     * notifies the selectionChangedListener of the new selected topic infos.
     */
    private fun toggleTopicSelection(holder: TopicViewHolder, topicInfo: TopicInfo) {
        // A tap is refused only if the tag is unselected and one more would exceed the cap. With a
        // cap of 3 and 3 selected, newSelectedCount is 4 > 3, so a fourth pick is refused while
        // deselecting still works.
        val newSelectedCount = selectedTopics.size + 1
        val maxSelectionCount = maxSelectionCount
        if (maxSelectionCount != null && !holder.topicTagView.isSelected && newSelectedCount > maxSelectionCount) {
            maxSelectionReachedHandler?.let {
                // mutableSetOf keeps insertion order, so first() is the earliest topic that is
                // still selected.
                val selectedTopicName = selectedTopics.first().title
                it.invoke(selectedTopicName)
            }
        } else {
            // Toggles by set membership, whereas the cap check above reads the view's isSelected
            // flag.
            if (selectedTopics.contains(topicInfo)) {
                selectedTopics.remove(topicInfo)
                holder.topicTagView.isSelected = false
            } else {
                selectedTopics.add(topicInfo)
                holder.topicTagView.isSelected = true
            }
        }

        // Runs after every tap, including a refused one, with the live set.
        selectionChangedListener?.onSelectionChanged(selectedTopics)
    }

    fun getSelectedTopics(): Set<TopicInfo> {
        return selectedTopics
    }

    /**
     * Passing null removes the cap.
     */
    fun setMaxSelectionCount(maxCount: Int?) {
        this.maxSelectionCount = maxCount
    }

    fun setMaxSelectionReachedHandler(handler: ((String) -> Unit)?) {
        this.maxSelectionReachedHandler = handler
    }

    fun setAutoSelectFirst(autoSelectFirst: Boolean) {
        this.autoSelectFirst = autoSelectFirst
    }

    interface OnSelectionChangedListener {
        fun onSelectionChanged(selections: Set<TopicInfo>)
    }
}
