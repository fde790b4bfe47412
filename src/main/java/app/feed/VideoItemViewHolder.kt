/*
 * Binds a video package item into a small or medium layout: thumbnail images, title, publisher
 * avatar, byline and relative timestamp. The Factory maps the view type to a layout. The
 * constructor wires up the action bar, footer and playback menu helpers with overlay styling off.
 * bind stores the item in a lateinit field that both click listeners read, so a click before the
 * first bind throws. Like the generic card, the avatar's visibility depends on the footer state
 * that footerHelper.bind has just set.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util2.resolveAttrData
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import items.ItemContainer
import ads.SectionActionHandler
import ads.SectionTextFormatter
import app.util.getRelativeTime

class VideoItemViewHolder
private constructor(section: Section, itemView: View, private val actionHandler: SectionActionHandler) : FeedItemViewHolder(itemView) {

    private val mediaGroup: FLMediaViewGroup = itemView.findViewById(R.id.package_item_video_media)!!
    private val titleView: TextView = itemView.findViewById(R.id.package_item_video_title)!!
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_item_video_publisher_avatar)!!
    private val publisherView: TextView = itemView.findViewById(R.id.package_item_video_publisher_name)!!
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_video_timestamp)!!
    private val layoutHelper: ActionBarBinder = ActionBarBinder(itemView, actionHandler, false, false)
    private val footerHelper: ItemFooterHelper = ItemFooterHelper(section, itemView, actionHandler, false, true)
    private val menuHelper: PlaybackItemViewHolder = PlaybackItemViewHolder(itemView, actionHandler)
    // Set on each bind and read by the click listeners in init.
    private lateinit var videoItem: VideoItem

    init {
        itemView.setOnClickListener { actionHandler.openArticle(videoItem.item, itemView, "layout") }
        avatarView.setOnClickListener {
            videoItem.sectionLink?.let {
                actionHandler.openSubsection(it)
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException if the package item is not a VideoItem.
        videoItem = packageItem as VideoItem

        layoutHelper.bind(actionBarItem = videoItem)

        // The wrapped item must be an ItemContainer holding a FeedItem; otherwise this cast throws
        // before anything is bound.
        val feedItem = (videoItem.item as ItemContainer<*>).feedItem as FeedItem
        footerHelper.bind(feedItem, videoItem.hasFooter)
        menuHelper.bind(videoItem.item)

        val context = itemView.context

        val mediaItems = videoItem.images?.map { FLMediaViewGroup.MediaItem.ImageItem(it) }
        // Visibility is set in both branches because the holder is recycled. When there are no
        // images, the playback menu is hidden along with the media group.
        if (mediaItems != null && mediaItems.isNotEmpty()) {
            mediaGroup.visibility = View.VISIBLE
            mediaGroup.setItems(mediaItems, null, null)
        } else {
            mediaGroup.visibility = View.GONE
            menuHelper.hide()
        }

        titleView.text = videoItem.title

        val videoAvatarImage = videoItem.sectionLink?.image
        // Shown only when the section link has an image and the footer is not hidden. This check
        // must come after footerHelper.bind.
        if (videoAvatarImage != null && !footerHelper.isHidden()) {
            avatarView.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                    .withValidImage(videoAvatarImage)
                    .placeholderResource(R.drawable.avatar_default)
                    .removeBorder()
                    .into(avatarView)
        } else {
            avatarView.visibility = View.GONE
        }

        // The container's ad label takes the place of the publisher name when it is non-null. The
        // colour is always the theme's textPrimary, because this holder has no overlay variant.
        publisherView.text = SectionTextFormatter.formatByline(context,
                videoItem.sectionLink, (videoItem.item as ItemContainer<*>).adLabel ?: videoItem.publisherName,
                ((videoItem.item as ItemContainer<*>).feedItem as FeedItem).itemPrice,
                resolveAttrData(context, R.attr.textPrimary),
                FlipboardManager.instance.fontRegular,
                hasService = false, service = null) {
            // Tapping the section link inside the byline opens that subsection.
            actionHandler.openSubsection(it)
        }

        // Shows a red bolt for breaking items; 0 removes one left from an earlier bind.
        publisherView.setCompoundDrawablesWithIntrinsicBounds(if (videoItem.isBreaking) R.drawable.ic_redbolt else 0, 0, 0, 0)
        // With no timestamp, the text is set to null, which clears any previous value.
        timestampView.text = videoItem.item.timestamp()?.let { getRelativeTime(it, itemView.context, false) }
    }

    companion object Factory {

        fun create(section: Section, viewType: CardType.Type.ItemViewType, parent: ViewGroup, actionHandler: SectionActionHandler): VideoItemViewHolder {
            // Only SMALL and MEDIUM video types are supported; any other type throws with the type
            // and class name in the message.
            val layout: Int = when (viewType) {
                CardType.Type.ItemViewType.ITEM_VIDEO_SMALL -> R.layout.package_item_video_small
                CardType.Type.ItemViewType.ITEM_VIDEO_MEDIUM -> R.layout.package_item_video_medium
                else -> throw IllegalArgumentException(
                        "View type (" + viewType + ") is not supported by " + VideoItemViewHolder::class.java.simpleName + "!")
            }
            val itemView = LayoutInflater.from(parent.context).inflate(layout, parent, false)

            return VideoItemViewHolder(section, itemView, actionHandler)
        }
    }
}
