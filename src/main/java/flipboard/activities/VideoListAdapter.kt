/*
 * Holds one list of row models, rebuilt whole by setItems and grown one video at a time by
 * addItem. Each row's view type is the ordinal of its VideoRowType, which onCreateViewHolder maps
 * back to a holder. Video rows bind through VideoItemViewHolder and report taps to the caller;
 * every other row binds through ItemViewHolder.
 */
package flipboard.activities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ads.SectionActionHandler
import app.feed.CardType
import app.feed.VideoItemViewHolder
import flipboard.model.FeedItem
import flipboard.model.toVideoItem
import items.ItemContainer
import items.ValidItem

/**
 * The list under the video player ([MoreVideosController]): the current video's details, a header,
 * then the videos that follow it, or a row saying there are none. A tap on a video goes to
 * [onClickVideo].
 */
class VideoListAdapter(
    private val actionHandler: SectionActionHandler,
    private val onClickVideo: (ValidItem<FeedItem>) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val rows = mutableListOf<ViewItem>()

    fun setItems(currentItem: FeedItem?, videos: List<ItemContainer<FeedItem>>, title: String) {
        rows.clear()
        // The current-video row is added only when currentItem is non-null and converts to a video
        // item; otherwise the header is row 0.
        currentItem?.toVideoItem(false)?.let { rows.add(VideoItemTarget(it)) }
        rows.add(HeaderItem(title))
        videos.mapTo(rows) { VideoItem(it) }
        // For example, setItems(null, emptyList(), "More") gives two rows: the header and the
        // no-more-videos row.
        if (videos.isEmpty()) rows.add(NoMoreVideosItem())
        notifyDataSetChanged()
    }

    fun addItem(video: ItemContainer<FeedItem>) {
        // If the list ends with the placeholder, the first added video replaces it in place, so
        // the list never holds both. Later videos are appended.
        if (rows.lastOrNull() is NoMoreVideosItem) {
            rows[rows.lastIndex] = VideoItem(video)
            notifyItemChanged(rows.lastIndex)
        } else {
            rows.add(VideoItem(video))
            notifyItemInserted(rows.lastIndex)
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * The ordinal is turned back into a row type with VideoRowType.values()[viewType], so both
     * ends use the same enum order.
     */
    override fun getItemViewType(position: Int): Int = rows[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (VideoRowType.values()[viewType]) {
            VideoRowType.CURRENT_VIDEO_INFO -> CurrentVideoInfoViewHolder(parent, actionHandler)
            VideoRowType.HEADER -> SectionHeaderViewHolder(parent)
            VideoRowType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
            VideoRowType.VIDEO_ITEM -> VideoItemViewHolder.create(
                actionHandler.section, CardType.Type.ItemViewType.ITEM_VIDEO_SMALL, parent, actionHandler)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // Both checks must hold. The listener is set again on every bind, so a recycled holder
        // reports the video its row shows now.
        if (holder is VideoItemViewHolder && row is VideoItem) {
            val video = row.videoItem
            holder.bind(app.feed.VideoItem(CardType.Type.ItemViewType.ITEM_VIDEO_SMALL, video, false, hasFooter = false), actionHandler.section)
            holder.itemView.setOnClickListener { onClickVideo(video) }
        } else if (holder is ItemViewHolder) {
            holder.bind(row)
        }
    }
}
