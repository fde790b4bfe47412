package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.boards.TopicGroupState
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

/**
 * The rows of the topic cloud ([TopicPickerCloud]): the picked topics and magazines under their headers, then each
 * group of topics and magazines to follow, a collapsed group cut to a few rows with a toggle that shows it all; or,
 * during a search, the topics and magazines found. Topics are packed into rows as wide as [maxTopicRowWidth] allows
 * (measured on a tag view of [topicTagViewLayoutResId]). The picks are kept by remote id; every change of the rows is
 * handed to [adapter].
 */
class TopicPickerList(
    private val adapter: RecyclerView.Adapter<*>,
    private val maxTopicRowWidth: Int,
    @Suppress("UNUSED_PARAMETER") topicRowLayoutResId: Int,
    topicTagViewLayoutResId: Int,
    private val selectedTopicsHeader: String?,
    private val selectedMagazinesHeader: String?,
) {
    /** What the cloud shows, by [Row.viewType]: 0 a topic row, 1 a header, 2 a magazine tile, 3 a group's toggle. */
    sealed class Row(val viewType: Int)
    class TopicRow(val topics: List<TopicInfo>) : Row(0)
    class HeaderRow(val title: String?) : Row(1)
    class MagazineTile(val topicInfo: TopicInfo) : Row(2)
    class MoreToggleRow(val type: String, val group: TopicGroupState, val isExpanded: Boolean, val hasMore: Boolean, val count: Int) : Row(3)

    enum class TabMode { ALL, FOLLOWING_ONLY, MORE_TO_FOLLOW_ONLY }

    var rows: List<Row> = emptyList()
        private set

    /** The picked topics and magazines by remote id, in the order they were picked. */
    val selectedTopics: MutableMap<String, TopicInfo> = LinkedHashMap()

    private var followedTopics: List<TopicInfo> = emptyList()
    private var followedMagazines: List<TopicInfo> = emptyList()
    private val groups = ArrayList<TopicGroupState>()
    private var searchResults: List<TopicInfo>? = null
    private var searchQuery: String? = null
    private var tabMode = TabMode.ALL

    /** A tag as the rows show it (with its layout's margins), to measure the topics on. */
    private val measuringTag = FlipboardManager.instance.appContext.let { context ->
        LayoutInflater.from(context).inflate(topicTagViewLayoutResId, FrameLayout(context), false) as TopicTagView
    }

    /** The followed topics and magazines: shown (picked) under the headers. */
    fun updateTopics(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        followedTopics = topics
        followedMagazines = magazines
        (topics + magazines).forEach { select(it) }
        rebuild()
    }

    fun updateMagazines(magazines: List<TopicInfo>) {
        followedMagazines = magazines
        magazines.forEach { select(it) }
        rebuild()
    }

    /** Adds a group to follow from, or replaces the one of the same title. */
    fun updateGroup(group: TopicGroupState) {
        val at = groups.indexOfFirst { it.topicGroupTitle == group.topicGroupTitle && it.magazineGroupTitle == group.magazineGroupTitle }
        if (at >= 0) groups[at] = group else groups += group
        rebuild()
    }

    fun toggleTopicGroup(group: TopicGroupState) {
        group.expandedTopics = !group.expandedTopics
        rebuild()
    }

    fun toggleMagazineGroup(group: TopicGroupState) {
        group.expandedMagazines = !group.expandedMagazines
        rebuild()
    }

    /** Shows what a search for [query] found in place of the groups; [lcid] is the locale searched. */
    @Suppress("UNUSED_PARAMETER")
    fun updateSearchResults(results: List<TopicInfo>, query: String?, lcid: String?) {
        searchResults = results
        searchQuery = query
        rebuild()
    }

    /** Back from a search to the picks and groups. */
    fun reset() {
        searchResults = null
        searchQuery = null
        rebuild()
    }

    fun showFollowingOnly() {
        tabMode = TabMode.FOLLOWING_ONLY
        rebuild()
    }

    fun showMoreToFollowOnly() {
        tabMode = TabMode.MORE_TO_FOLLOW_ONLY
        rebuild()
    }

    /** Picks [topic] or drops its pick; answers whether it is picked now. */
    fun toggleSelection(topic: TopicInfo): Boolean =
        if (selectedTopics.remove(topic.remoteid) != null) false else { selectedTopics[topic.remoteid] = topic; true }

    fun release() {
        groups.clear()
        followedTopics = emptyList()
        followedMagazines = emptyList()
        searchResults = null
        rows = emptyList()
        adapter.notifyDataSetChanged()
    }

    private fun select(topic: TopicInfo) {
        topic.isSelected = true
        selectedTopics[topic.remoteid] = topic
    }

    private fun rebuild() {
        val out = ArrayList<Row>()
        val found = searchResults
        if (found != null) {
            out += HeaderRow(searchQuery)
            addTopicsAndTiles(out, found)
        } else {
            if (tabMode != TabMode.MORE_TO_FOLLOW_ONLY) {
                if (followedTopics.isNotEmpty()) {
                    out += HeaderRow(selectedTopicsHeader)
                    out += packRows(followedTopics)
                }
                if (followedMagazines.isNotEmpty()) {
                    out += HeaderRow(selectedMagazinesHeader)
                    followedMagazines.mapTo(out) { MagazineTile(it) }
                }
            }
            if (tabMode != TabMode.FOLLOWING_ONLY) groups.forEach { addGroup(out, it) }
        }
        rows = out
        adapter.notifyDataSetChanged()
    }

    private fun addTopicsAndTiles(out: MutableList<Row>, found: List<TopicInfo>) {
        found.forEach { it.isSelected = selectedTopics.containsKey(it.remoteid) }
        out += packRows(found.filter { it.isTopic })
        found.filter { !it.isTopic }.mapTo(out) { MagazineTile(it) }
    }

    private fun addGroup(out: MutableList<Row>, group: TopicGroupState) {
        val topics = group.topics.filter { !selectedTopics.containsKey(it.remoteid) }
        if (topics.isNotEmpty()) {
            out += HeaderRow(group.topicGroupTitle)
            val topicRows = packRows(topics)
            out += if (group.expandedTopics) topicRows else topicRows.take(COLLAPSED_TOPIC_ROWS)
            if (topicRows.size > COLLAPSED_TOPIC_ROWS) {
                out += MoreToggleRow("topic", group, group.expandedTopics, true, topics.size)
            }
        }
        val magazines = group.magazines.filter { !selectedTopics.containsKey(it.remoteid) }
        if (magazines.isNotEmpty()) {
            out += HeaderRow(group.magazineGroupTitle)
            (if (group.expandedMagazines) magazines else magazines.take(COLLAPSED_MAGAZINES)).mapTo(out) { MagazineTile(it) }
            if (magazines.size > COLLAPSED_MAGAZINES) {
                out += MoreToggleRow("magazine", group, group.expandedMagazines, true, magazines.size)
            }
        }
    }

    /** Packs topics in order into rows of at most [TOPICS_PER_ROW] that fit the row width; a wider one has a row alone. */
    private fun packRows(topics: List<TopicInfo>): List<TopicRow> {
        val out = ArrayList<TopicRow>()
        var row = ArrayList<TopicInfo>()
        var used = 0
        for (topic in topics) {
            measuringTag.setTopicText(topic.title)
            measuringTag.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val width = MarginViewGroup.helper.getMeasuredWidthWithMargins(measuringTag)
            if (row.isNotEmpty() && (row.size == TOPICS_PER_ROW || used + width > maxTopicRowWidth)) {
                out += TopicRow(row)
                row = ArrayList()
                used = 0
            }
            row += topic
            used += width
        }
        if (row.isNotEmpty()) out += TopicRow(row)
        return out
    }

    companion object {
        /** A topic row holds four tag views. */
        const val TOPICS_PER_ROW = 4
        const val COLLAPSED_TOPIC_ROWS = 2
        const val COLLAPSED_MAGAZINES = 3
    }
}
