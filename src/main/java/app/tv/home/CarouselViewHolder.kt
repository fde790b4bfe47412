/*
 * Shows one horizontal carousel row of feed cards inside the vertical home list. The holder's
 * itemView is a RecyclerView with a horizontal LinearLayoutManager, an inner CarouselAdapter and
 * an item decoration that pads only the first and last cards. bind copies a CarouselRowItem's
 * items into the shared items list, which the inner adapter and the decoration both read, then
 * records the section id. Each card comes from createViewHolder, whose layout is picked by the
 * row's view type. A tapped card reports its item and the row's section id to the ItemListener.
 */
package app.tv.home

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tv.home.TvContentAdapter.ViewType
import app.util.getRelativeTime
import app.util2.setTextOrHide
import items.ItemContainer
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageManager

/**
 * The default argument builds a fresh RecyclerView, so each holder owns its own nested list.
 */
class CarouselViewHolder(
        parent: ViewGroup,
        private val eventHandler: TvHomeView.ItemListener,
        private val viewType: TvContentAdapter.ViewType,
        recyclerView: RecyclerView = RecyclerView(parent.context)
) : HomeViewHolder(recyclerView) {
    /**
     * Resolved once, on first use by the decoration; large rows use spacing_10 and all other rows
     * use spacing_12.
     */
    private val spacingLazy = lazy { itemView.context.resources.getDimensionPixelSize(if (viewType == ViewType.ITEM_CAROUSEL_LARGE) R.dimen.spacing_10 else R.dimen.spacing_12) }
    private val adapter = CarouselAdapter()
    /**
     * Backing list for CarouselAdapter; bind replaces its contents in place, so the adapter and
     * decoration always read this same instance.
     */
    private val items: MutableList<ItemContainer<FeedItem>> = ArrayList()

    private lateinit var sectionId: String

    init {
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = this@CarouselViewHolder.adapter
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // The leading gap goes before position 0 and the trailing gap after the last
                    // index; middle cards get no offset. With a single item, position 0 matches
                    // the first branch, so only the leading gap is set.
                    when (parent.getChildAdapterPosition(view)) {
                        0 -> outRect.set(spacingPx, 0, 0, 0)
                        items.lastIndex -> outRect.set(0, 0, spacingPx, 0)
                    }
                }
            })
        }
    }

    private val spacingPx get() = spacingLazy.value

    /**
     * Throws ClassCastException if the item is not a CarouselRowItem.
     */
    override fun bind(item: HomeItem) {
        item as CarouselRowItem
        items.clear()
        items.addAll(item.items)
        adapter.notifyDataSetChanged()
        // sectionId is read only when a card is clicked, so assigning it after the notify call
        // still comes before any click.
        sectionId = item.sectionId
    }

    /**
     * Inner, so it can reach eventHandler and the row's current sectionId.
     */
    inner class CarouselItemViewHolder(
            itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set by bind before the card can be shown, and read by the click handler.
         */
        private lateinit var videoItem: ItemContainer<FeedItem>
        private val imageView: FLMediaView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_image)!!
        private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_title)!!
        private val durationView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_duration)!!
        private val publisherView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_publisher_title)!!
        /**
         * Avatar and timestamp are nullable because only some layouts contain these views.
         */
        private val avatarView: FLMediaView? = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_publisher_avatar)
        private val timestampView: TextView? = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_timestamp)

        init {
            itemView.setOnClickListener { onItemClick(it) }
        }

        private fun onItemClick(v: View) {
            eventHandler.onItemClick(videoItem, sectionId, v)
        }

        fun bind(item: ItemContainer<FeedItem>) {
            videoItem = item

            ImageManager.createRequestBuilder(itemView.context)
                    .withValidImage(item.image)
                    .intoMediaView(imageView)

            titleView.text = item.title
            publisherView.text = item.sectionLink?.title
            // formatElapsedTime takes seconds; for example, 125 becomes "02:05". A null duration
            // hides the duration view.
            val duration = item.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
            if (!duration.isNullOrBlank()) {
                durationView.visibility = View.VISIBLE
                durationView.text = duration
            } else {
                durationView.visibility = View.GONE
            }
            // The avatar shows only when the section link has an image; otherwise it is hidden.
            avatarView?.let {
                if (item.sectionLink?.image != null) {
                    it.visibility = View.VISIBLE
                    ImageManager.createRequestBuilder(itemView.context)
                            .removeBorder()
                            .withValidImage(item.sectionLink?.image)
                            .intoMediaView(it)
                } else {
                    it.visibility = View.GONE
                }
            }
            // getRelativeTime is called only for a non-null timestamp; otherwise null is passed
            // on.
            timestampView?.setTextOrHide(videoItem.timestamp?.let { getRelativeTime(it, itemView.context, false) })
        }
    }

    /**
     * Only the two carousel view types map to layouts; any other type throws.
     */
    fun createViewHolder(viewType: TvContentAdapter.ViewType, parent: ViewGroup): CarouselItemViewHolder {
        val layoutRes: Int = when (viewType) {
            ViewType.ITEM_CAROUSEL_LARGE -> R.layout.flipboard_tv_home_item_carousel_large
            ViewType.ITEM_CAROUSEL_SMALL -> R.layout.flipboard_tv_home_item_carousel_small
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }

        val view = LayoutInflater.from(parent.context)
                .inflate(layoutRes, parent, false)
        return CarouselItemViewHolder(view)
    }

    inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemViewHolder>() {
        override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
            // The int is the enum ordinal produced by getItemViewType, so values()[viewType] maps
            // it back to the enum.
            return when (TvContentAdapter.ViewType.values()[viewType]) {
                ViewType.ITEM_CAROUSEL_LARGE, ViewType.ITEM_CAROUSEL_SMALL -> createViewHolder(TvContentAdapter.ViewType.values()[viewType], parent)
                else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Every position returns the row's own type, so all cards in one row share a single
         * layout.
         */
        override fun getItemViewType(position: Int): Int {
            return viewType.ordinal
        }
    }
}
