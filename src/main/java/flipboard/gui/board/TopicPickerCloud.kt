/*
 * Shows topic chips, section headers, "more" toggles and magazine tiles in one scrolling list,
 * with rows built and owned by a TopicPickerList. setupTopicPicker must run first: it creates that
 * list around the adapter, picks a grid or linear layout and attaches the adapter. Until then
 * every forwarding method does nothing and returns null. The adapter reads rows by position and
 * view type. A click on a topic chip or a magazine tile flips the item's selection through the
 * list's toggleSelection, writes the result back to the TopicInfo and the view, then reports it to
 * onSelectedTopicsChangedListener.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.boards.TopicGroupState
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.gui.board.TopicPickerList.HeaderRow
import flipboard.gui.board.TopicPickerList.MagazineTile
import flipboard.gui.board.TopicPickerList.MoreToggleRow
import flipboard.gui.board.TopicPickerList.TopicRow
import flipboard.model.TopicInfo
import flipboard.util.ImageManager
import app.util2.getDrawableCompat
import app.util2.setTextOrHide

class TopicPickerCloud(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    /**
     * Null until setupTopicPicker runs, so each safe call on it below is skipped before setup.
     */
    var topicPickerList: TopicPickerList? = null
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null
    /**
     * Kept here rather than passed to the base class, so dispatchTouchEvent can feed it.
     */
    private var onTouchListener: OnTouchListener? = null
    /**
     * Chooses both the layout manager in setupTopicPicker and the header top padding in
     * onBindViewHolder.
     */
    private var tileMode: Boolean = false
    /**
     * Read by onCreateViewHolder for view type 0, so it must be set before the adapter is
     * attached.
     */
    var topicRowLayoutResId: Int = 0
    /**
     * Gains the remoteid of each topic chip as it binds and is never cleared here; rebinding the
     * same topic while scrolling adds no duplicate because it is a set.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()

    private val adapter: TopicPickerAdapter

    fun releaseTopicPickerList(): Unit? = topicPickerList?.release()

    init {
        adapter = TopicPickerAdapter()

        // The RecyclerView's own size does not change with the adapter's contents.
        setHasFixedSize(true)
        overScrollMode = OVER_SCROLL_NEVER
    }

    /**
     * Calling this again replaces the TopicPickerList and the layout manager, so earlier rows and
     * selections held by the old list are no longer shown.
     */
    fun setupTopicPicker(
        maxTopicRowWidth: Int,
        maxWidth: Int,
        topicRowLayoutResId: Int,
        topicTagViewLayoutResId: Int,
        selectedTopicsHeaderTitle: Int?,
        selectedMagazineHeaderTitle: Int?,
        tileMode: Boolean,
    ) {
        this.topicRowLayoutResId = topicRowLayoutResId
        // A null resource id gives a null header title, which is passed unchanged to
        // TopicPickerList.
        val topicsHeader = selectedTopicsHeaderTitle?.let { context.getString(it) }
        val magazinesHeader = selectedMagazineHeaderTitle?.let { context.getString(it) }
        topicPickerList = TopicPickerList(adapter, maxTopicRowWidth, topicRowLayoutResId, topicTagViewLayoutResId, topicsHeader, magazinesHeader)
        this.tileMode = tileMode

        // Worked example: with a 100 px tile size the break point is 300 px, so a maxWidth of 280
        // gives 2 columns and a maxWidth of 300 gives 3.
        val spanCount =
            if (maxWidth < TILE_BREAK_SIZE_WIDTH * context.resources.getDimensionPixelSize(R.dimen.personalize_for_you_magazine_tile_size)) {
                2
            } else {
                3
            }

        layoutManager =
            if (tileMode) {
                GridLayoutManager(context, spanCount).apply {
                    setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                        // Magazine tiles (view type 2) take a single span, every other row fills the whole width.
                        override fun getSpanSize(position: Int): Int {
                            return if ((this@TopicPickerCloud.getAdapter()?.getItemViewType(position) == 2)) {
                                1
                            } else {
                                spanCount
                            }
                        }
                    })
                }
            } else {
                LinearLayoutManager(context, VERTICAL, false)
            }
        // The adapter is attached only after topicPickerList exists, so its first getItemCount
        // already sees the list's rows.
        setAdapter(this.adapter)
    }

    fun updateTopics(topics: List<TopicInfo>, magazines: List<TopicInfo>): Unit? =
        topicPickerList?.run {
            // Topics with a null or blank title are dropped before they reach the list; magazines
            // pass through unfiltered.
            val filteredTopics = topics.filter { !it.title.isNullOrBlank() }
            updateTopics(filteredTopics, magazines)
        }

    fun updateGroup(topicPickerGroup: TopicGroupState): Unit? = topicPickerList?.updateGroup(topicPickerGroup)

    /**
     * Rebinds every visible row, for example after TopicInfo selection flags change elsewhere.
     */
    fun refreshAdapter(): Unit? = getAdapter()?.notifyDataSetChanged()

    fun reset() {
        topicPickerList?.reset()
        // Jumps to the top because the reset rows may be fewer than the current scroll position.
        scrollToPosition(0)
    }

    fun updateSearchResults(searchResults: List<TopicInfo>, query: String?, lcid: String?) {
        topicPickerList?.updateSearchResults(searchResults, query, lcid)
        scrollToPosition(0)
    }

    fun updateMagazines(magazines: List<TopicInfo>): Unit? = topicPickerList?.updateMagazines(magazines)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener is called before normal dispatch, and its return value is ignored.
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    // The listener only observes touches: it is fed every dispatched event and cannot consume it.
    override fun setOnTouchListener(onTouchListener: OnTouchListener) {
        this.onTouchListener = onTouchListener
    }

    inner class MoreToggleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView by bindView(R.id.board_related_topic_more_toggle)

        /**
         * Only the type "topic" expands or collapses a topic group; any other type, "magazine"
         * included, goes to toggleMagazineGroup.
         */
        private fun onMoreToggleClicked(
            moreToggle: MoreToggleRow,
            listener: TopicPickerCloud,
            v: View?,
        ) {
            if (moreToggle.type == "topic") {
                listener.topicPickerList?.toggleTopicGroup(moreToggle.group)
            } else {
                listener.topicPickerList?.toggleMagazineGroup(moreToggle.group)
            }
        }

        /**
         * Expanded toggles always read "show less". Collapsed ones show a count only when hasMore
         * is set. Example: a collapsed "topic" toggle with hasMore and count 12 gets the
         * followed-topics text with "12"; without hasMore it reads "more topics".
         */
        fun bind(moreToggle: MoreToggleRow) {
            val context = itemView.context
            val drawable =
                if (moreToggle.isExpanded) {
                    R.drawable.ic_expand_less_small
                } else {
                    R.drawable.ic_expand_more_small
                }

            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getDrawableCompat(context, drawable), null)
            textView.text =
                if (moreToggle.isExpanded) {
                    context.getString(R.string.tune_show_less)
                } else {
                    if (moreToggle.type == "topic") {
                        if (moreToggle.hasMore) {
                            context.getString(R.string.view_all_number_followed_topics, "${moreToggle.count}")
                        } else {
                            context.getString(R.string.more_topics)
                        }
                    } else {
                        if (moreToggle.type == "magazine" && moreToggle.hasMore) {
                            context.getString(R.string.view_all_number_followed_magazines, "${moreToggle.count}")
                        } else {
                            context.getString(R.string.more_magazines)
                        }
                    }
                }

            // Set again on each bind because recycled holders would otherwise keep the previous
            // row's toggle.
            itemView.setOnClickListener {
                onMoreToggleClicked(moreToggle, this@TopicPickerCloud, it)
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: TextView by bindView(R.id.board_related_topic_row_header)

        /**
         * Replaces only the top padding and keeps the existing left, right and bottom padding.
         */
        fun setHeaderPaddingTop(paddingResId: Int) {
            headerRowTextView.setPadding(
                headerRowTextView.paddingLeft,
                resources.getDimensionPixelSize(paddingResId),
                headerRowTextView.paddingRight,
                headerRowTextView.paddingBottom,
            )
        }
    }

    inner class TopicRowViewHolder(itemView: View, onClickListener: OnClickListener) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each row holds up to four chips. A row with two topics shows topic_1 and topic_2 and
         * hides the other two; topics beyond the fourth are not shown.
         */
        private val topicTagViews: List<TopicTagView> by bindViews(R.id.topic_1, R.id.topic_2, R.id.topic_3, R.id.topic_4)

        init {
            topicTagViews.forEach {
                // All chips share the adapter's listener, which finds the clicked topic through
                // the view's tag.
                it.setOnClickListener(onClickListener)
                it.touchScalingEnabled = true
            }
        }

        fun bind(topicRow: TopicRow) {
            val topics = topicRow.topics
            topicTagViews.forEachIndexed { i, topicTagView ->
                if (i < topics.size) {
                    val topicInfo = topics[i]
                    topicTagView.apply {
                        shownTopicsSet.add(topicInfo.remoteid)
                        // onTopicClicked casts this tag back to TopicInfo, so it must be set for
                        // every visible chip.
                        tag = topicInfo
                        setTopicText(topicInfo.title)
                        isSelected = topicInfo.isSelected
                        visibility = View.VISIBLE
                    }
                } else {
                    // GONE rather than INVISIBLE, so unused slots take no room in the row.
                    topicTagView.visibility = View.GONE
                }
            }
        }
    }

    inner class MagazineTileViewHolder(itemView: View, private val onTileClickListener: (View, TopicInfo) -> Unit) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView by bindView(R.id.board_related_magazine_thumbnail)
        private val title: TextView by bindView(R.id.board_related_magazine_title)
        private val byLine: TextView by bindView(R.id.board_related_magazine_by)
        private val checkbox: ImageView by bindView(R.id.board_related_magazine_checkbox)
        private val followers: TextView by bindView(R.id.board_related_magazine_followers)

        fun bind(topicTile: MagazineTile) {
            val topicInfo = topicTile.topicInfo

            // Replaced on each bind so a recycled holder reports the magazine it now shows.
            itemView.setOnClickListener {
                onTileClicked(topicInfo, it)
            }

            title.text = topicInfo.title
            // An empty author gives an empty byline that still takes its place; followers instead
            // goes through setTextOrHide with null.
            byLine.text =
                if (topicInfo.author.isNullOrEmpty()) {
                    ""
                } else {
                    itemView.context.getString(R.string.toc_magazine_byline_lowercase, topicInfo.author)
                }
            setTextOrHide(
                followers,
                (if (topicInfo.followersFormatted.isNullOrEmpty()) {
                    null
                } else {
                    itemView.context.getString(R.string.follower_header_view_placeholder_format, topicInfo.followersFormatted)
                }),
            )
            ImageManager.createRequestBuilder(context).load(topicInfo.tileImage).into(thumbnail)

            // Reflects the TopicInfo flag at bind time; later clicks update the same checkbox
            // directly in onTileClickListener.
            checkbox.visibility = if (topicInfo.isSelected) View.VISIBLE else View.GONE
        }

        private fun onTileClicked(topicInfo: TopicInfo, it: View?) {
            // Passes the checkbox rather than the clicked view, so the click handler can show or
            // hide the checkmark.
            onTileClickListener.invoke(checkbox, topicInfo)
        }
    }

    // View types: 0 topic row, 1 header, 3 "more" toggle, anything else a magazine tile.
    inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val onClickListener =
            OnClickListener {
                onTopicClicked(this@TopicPickerCloud, it)
            }

        private fun onTopicClicked(
            topicPickerCloud: TopicPickerCloud,
            v: View,
        ) {
            // Ignored until setup. The chip's tag must hold a TopicInfo, which
            // TopicRowViewHolder.bind guarantees.
            topicPickerCloud.topicPickerList?.apply {
                val topicInfo = v.tag as TopicInfo

                // The new state is stored on the TopicInfo before the callback, so the listener
                // and later rebinds see the same value as selectedTopics.
                topicInfo.isSelected = toggleSelection(topicInfo)
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(selectedTopics, topicInfo, topicInfo.isSelected)

                v.isSelected = topicInfo.isSelected
            }
        }

        /**
         * Follows the same order as onTopicClicked, but shows the selection through checkbox
         * visibility instead of the view's selected state.
         */
        private val onTileClickListener: (View, TopicInfo) -> Unit = { magazineCheckbox, magazineTopicInfo ->
            topicPickerList?.apply {
                val selectedTopic = magazineTopicInfo

                selectedTopic.isSelected = toggleSelection(selectedTopic)
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(selectedTopics, selectedTopic, selectedTopic.isSelected)

                magazineCheckbox.visibility = if (selectedTopic.isSelected) View.VISIBLE else View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                0 -> {
                    // Passing the parent with attachToRoot false lets the row take the parent's
                    // layout params while RecyclerView does the attaching.
                    val root =
                        LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false)
                    TopicRowViewHolder(root, onClickListener)
                }
                1 -> {
                    val root = LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_row_header, parent, false)
                    HeaderViewHolder(root)
                }
                3 -> {
                    val root = LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_more_toggle, parent, false)
                    MoreToggleViewHolder(root)
                }
                else -> {
                    val root = LayoutInflater.from(parent.context).inflate(R.layout.board_related_magazine_item, parent, false)
                    MagazineTileViewHolder(root, onTileClickListener)
                }
            }

        /**
         * Zero rows before setup, so no position is requested while topicPickerList is null.
         */
        override fun getItemCount() = topicPickerList?.rows?.size ?: 0

        override fun getItemViewType(position: Int) = topicPickerList?.rows?.get(position)?.viewType ?: 0

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Later lines use !! because this return has already excluded a null list.
            topicPickerList ?: return

            when (getItemViewType(position)) {
                0 -> {
                    holder as TopicRowViewHolder
                    holder.bind(topicPickerList!!.rows[position] as TopicRow)
                }
                1 -> {
                    holder as HeaderViewHolder
                    val topicHeader = topicPickerList!!.rows[position] as HeaderRow
                    holder.headerRowTextView.text = topicHeader.title
                    // Top padding by mode and position: tile mode uses 24 for the first row and 12
                    // for later ones; list mode uses 10 for the first row and 32 for later ones,
                    // which spaces out later sections.
                    holder.setHeaderPaddingTop(
                        if (tileMode && position == 0) {
                            R.dimen.spacing_24
                        } else if (tileMode) {
                            R.dimen.spacing_12
                        } else if (position == 0) {
                            R.dimen.spacing_10
                        } else {
                            R.dimen.spacing_32
                        },
                    )
                }
                3 -> {
                    holder as MoreToggleViewHolder
                    holder.bind(topicPickerList!!.rows[position] as MoreToggleRow)
                }
                else -> {
                    holder as MagazineTileViewHolder
                    holder.bind(topicPickerList!!.rows[position] as MagazineTile)
                }
            }
        }
    }

    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(
            selectedTopics: Map<String, TopicInfo>,
            selectedTopic: TopicInfo,
            isSelected: Boolean,
        )
    }

    companion object {
        /**
         * Number of magazine tiles a row must fit for setupTopicPicker to use 3 grid columns
         * instead of 2.
         */
        const val TILE_BREAK_SIZE_WIDTH = 3
    }

    /**
     * Only FOLLOWING_ONLY and MORE_TO_FOLLOW_ONLY change the rows; any other mode leaves them as
     * they are but still scrolls to the top.
     */
    fun setTabDisplayMode(mode: TopicPickerList.TabMode) {
        when (mode) {
            TopicPickerList.TabMode.FOLLOWING_ONLY -> {
                topicPickerList?.showFollowingOnly()
            }
            TopicPickerList.TabMode.MORE_TO_FOLLOW_ONLY -> {
                topicPickerList?.showMoreToFollowOnly()
            }
            else -> {}
        }

        scrollToPosition(0)
    }
}
