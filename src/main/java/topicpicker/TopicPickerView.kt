package topicpicker

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TopicInfo

/**
 * Lists topics and magazines to pick, under the titles of their [TopicPickerSection]s; a tap
 * toggles [TopicInfo.isSelected] and reports the item to [onTopicToggled]. Search results, once
 * shown, take the place of the sections until [showSections].
 */
class TopicPickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : RecyclerView(context, attrs) {

    /** Called after a tap changed the item's selection. */
    var onTopicToggled: ((TopicInfo) -> Unit)? = null

    private val sections = ArrayList<TopicPickerSection>()
    private var searchResults: List<Row>? = null
    private var rows: List<Row> = emptyList()
    private val rowAdapter = RowAdapter()

    private sealed class Row {
        class Header(val title: String) : Row()
        class Item(val topic: TopicInfo) : Row()
    }

    init {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        adapter = rowAdapter
    }

    /** Adds a section below those bound before; a section with the title of a bound one replaces it. */
    fun bindSection(section: TopicPickerSection) {
        val index = sections.indexOfFirst { it.title != null && it.title == section.title }
        if (index >= 0) sections[index] = section else sections.add(section)
        rebuild()
    }

    /** Replaces the topics and magazines of the section bound last (the suggestions). */
    fun updateTopics(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        val section = sections.lastOrNull() ?: return
        section.topics = topics.toMutableList()
        section.magazines = magazines.toMutableList()
        rebuild()
    }

    /** Replaces the magazines of the section bound last. */
    fun updateMagazines(magazines: List<TopicInfo>) {
        val section = sections.lastOrNull() ?: return
        section.magazines = magazines.toMutableList()
        rebuild()
    }

    /**
     * Shows [results] in place of the sections: the topics under [topicsTitle], then the magazines
     * under [magazinesTitle]; magazines are left out when [magazinesTitle] is null.
     */
    fun showSearchResults(results: List<TopicInfo>, topicsTitle: String, magazinesTitle: String?) {
        val (magazines, topics) = results.partition { it.feedType == "magazine" }
        searchResults = buildList {
            add(Row.Header(topicsTitle))
            topics.forEach { add(Row.Item(it)) }
            if (magazinesTitle != null && magazines.isNotEmpty()) {
                add(Row.Header(magazinesTitle))
                magazines.forEach { add(Row.Item(it)) }
            }
        }
        rebuild()
    }

    /** Leaves the search results and shows the sections again. */
    fun showSections() {
        searchResults = null
        rebuild()
    }

    /** Redraws the rows after selections changed elsewhere. */
    fun refreshSelection() {
        rowAdapter.notifyDataSetChanged()
    }

    private fun rebuild() {
        rows = searchResults ?: sections.flatMap { section ->
            buildList {
                section.title?.let { add(Row.Header(it)) }
                section.topics.forEach { add(Row.Item(it)) }
                if (section.magazines.isNotEmpty()) {
                    section.magazinesTitle?.let { add(Row.Header(it)) }
                    section.magazines.forEach { add(Row.Item(it)) }
                }
            }
        }
        rowAdapter.notifyDataSetChanged()
    }

    private inner class RowAdapter : Adapter<ViewHolder>() {
        override fun getItemCount(): Int = rows.size

        override fun getItemViewType(position: Int): Int = if (rows[position] is Row.Header) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = if (viewType == 0) {
                TextView(parent.context).apply {
                    val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
                    setPadding(padding, padding, padding, padding / 2)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                }
            } else {
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)
            }
            return object : ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Header -> (holder.itemView as TextView).text = row.title
                is Row.Item -> {
                    val textView = holder.itemView.findViewById<CheckedTextView>(android.R.id.text1)!!
                    val topic = row.topic
                    textView.text = if (topic.author.isNullOrEmpty()) topic.title else "${topic.title} · ${topic.author}"
                    textView.isChecked = topic.isSelected
                    holder.itemView.setOnClickListener {
                        topic.isSelected = !topic.isSelected
                        textView.isChecked = topic.isSelected
                        onTopicToggled?.invoke(topic)
                    }
                }
            }
        }
    }
}
