package app.boards

import android.content.Context
import android.view.View
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

/**
 * This class manages all the topic rows (a row is a view inside the topic picker which displays several [TopicTagView]s on it).
 * It splits the topics into rows that fit the available width.
 *
 * The adapter using this class can decide what state do the rows exhibit (e.g. show all topics list, or a loading row).
 */
internal class TopicPickerRows(context: Context, private val maxTopicsPerRow: Int) {

    /**
     * type tells row kinds apart: 0 for a topics row, 1 for the loading row.
     */
    sealed class TopicRow(val type: Int) {
        class TopicsRow(maxTopicsPerRow: Int) : app.boards.TopicPickerRows.TopicRow(TOPIC_TYPE) {
            val topics: MutableList<TopicInfo> = ArrayList(maxTopicsPerRow)

            var usedWidth: Int = 0
        }

        class LoadingRow : app.boards.TopicPickerRows.TopicRow(LOADING_TYPE)

        companion object {
            const val TOPIC_TYPE = 0

            const val LOADING_TYPE = 1
        }
    }

    private val rowLayout = TopicTagRowLayout(context, maxTopicsPerRow)

    /**
     * Only this view is used to measure topics. Its text is overwritten on each measurement and is
     * never reset.
     */
    private val firstTagView = rowLayout.getTopicTagViews()[0]

    /**
     * One shared loading row, returned while in the LOADING state.
     */
    private val rows: List<app.boards.TopicPickerRows.TopicRow> = listOf(app.boards.TopicPickerRows.TopicRow.LoadingRow())

    private val topicRows = ArrayList<app.boards.TopicPickerRows.TopicRow>()

    private var state: app.boards.TopicPickerRows.TopicPickerState = app.boards.TopicPickerRows.TopicPickerState.TOPICS_LIST

    /**
     * Fills a row greedily, in order, until maxTopicsPerRow topics are in it or the next topic
     * would overflow. A topic wider than a whole row is dropped for good. Any other topic fits an
     * empty row, so each call consumes at least one topic. Example with 300 available: widths 120,
     * 150 and 80 give a row of 270, and 80 starts the next row. If only over-wide topics remain,
     * the returned row is empty.
     */
    private fun fillRow(remainingTopics: MutableList<TopicInfo>): app.boards.TopicPickerRows.TopicRow.TopicsRow {
        val newRow = app.boards.TopicPickerRows.TopicRow.TopicsRow(maxTopicsPerRow)

        val usedTopics = mutableListOf<TopicInfo>()

        // use the first topic tag view to measure further items
        for (topic in remainingTopics) {
            if (newRow.topics.size >= maxTopicsPerRow) {
                break
            }

            firstTagView.setTopicText(topic.title)
            // measure the tag view with this topic's text
            firstTagView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

            val neededWidth = MarginViewGroup.helper.getMeasuredWidthWithMargins(firstTagView)
            if (neededWidth > rowLayout.getTotalAvailableWidthForTopicTagViews()) {
                // skip long topics
                usedTopics.add(topic)
                continue
            }
            val newUsedWidth = newRow.usedWidth + neededWidth
            if (newUsedWidth > rowLayout.getTotalAvailableWidthForTopicTagViews()) {
                // this topic would create an overflow, so end the row here
                break
            }

            // this item can fit inside this row, so add it
            usedTopics.add(topic)

            newRow.topics.add(topic)
            newRow.usedWidth = newUsedWidth
        }

        // now simply remove the used topics
        // they are collected separately to avoid modifying the list while iterating it
        remainingTopics.removeAll(usedTopics)

        return newRow
    }

    /**
     * New rows are appended to any rows built earlier.
     */
    fun setTopics(topics: List<TopicInfo>) {
        val remainingTopics = topics.toMutableList()
        while (remainingTopics.isNotEmpty()) {
            val row = fillRow(remainingTopics)
            topicRows.add(row)
        }
    }

    fun getItems(): List<app.boards.TopicPickerRows.TopicRow> {
        return when (state) {
            app.boards.TopicPickerRows.TopicPickerState.TOPICS_LIST -> topicRows
            app.boards.TopicPickerRows.TopicPickerState.LOADING -> rows
            app.boards.TopicPickerRows.TopicPickerState.HIDE_ALL -> emptyList()
        }
    }

    fun setState(state: app.boards.TopicPickerRows.TopicPickerState) {
        this.state = state
    }

    enum class TopicPickerState {
        TOPICS_LIST,
        LOADING,
        HIDE_ALL
    }
}
