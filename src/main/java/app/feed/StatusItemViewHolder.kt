/*
 * Binds a status card made of an optional number label, status text with section links, and an
 * optional embedded item. The embedded item shows a title, publisher, image, avatar, action bar,
 * footer and playback controls. The Factory picks a layout from the view type, and the section
 * variant gets no playback controls. bind stores the item before anything else because the click
 * handlers set up in init read it. The text gets fewer lines when an embedded item is shown.
 */
package app.feed

import ads.SectionActionHandler
import ads.linkifySectionLinks
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util2.getColorCompat
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import items.ItemContainer

/**
 *  Displays a short status update: a number label, the status text and an optional embedded item.
 *
 *  Use the [Factory] to construct this object.
 */
class StatusItemViewHolder private constructor(
    section: Section,
    itemView: View,
    private val actionHandler: SectionActionHandler,
    embeddedItemIsSection: Boolean
) : FeedItemViewHolder(itemView) {

    /**
     * Set on every bind and read by both click handlers. A click before the first bind reads an
     * uninitialized lateinit and throws.
     */
    private lateinit var statusItem: StatusItem

    private val textContainer = itemView.findViewById<View>(R.id.package_item_status_text_container)!!
    private val numberView = itemView.findViewById<TextView>(R.id.package_item_status_number)!!
    private val textView = itemView.findViewById<TextView>(R.id.package_item_status_text)!!
    private val embeddedContainer = itemView.findViewById<View>(R.id.package_item_status_embedded_container)!!
    private val embeddedTitle: TextView = itemView.findViewById(R.id.package_item_status_embedded_title)!!
    /**
     * This lookup has no !!, so layouts without an avatar leave this null and avatar binding below
     * is skipped.
     */
    private val embeddedAvatar = itemView.findViewById<FLMediaView?>(R.id.package_item_status_embedded_avatar)
    private val embeddedPublisher: TextView = itemView.findViewById(R.id.package_item_status_embedded_publisher_name)!!
    private val embeddedImage = itemView.findViewById<FLMediaView>(R.id.package_item_status_embedded_image)!!
    private val embeddedImageContainer = itemView.findViewById<View>(R.id.package_item_status_embedded_image_container)
        ?: embeddedImage // not every layout has an image container

    private val embeddedActions = ActionBarBinder(itemView, actionHandler, showActionList = true, isOverlay = false)
    private val socialBar = ItemFooterHelper(section, itemView, actionHandler, hasTopBorder = false)
    private val playbackView = if (embeddedItemIsSection) null else PlaybackItemViewHolder(itemView, actionHandler)

    init {
        itemView.setOnClickListener {
            actionHandler.openArticle(statusItem.statusItem, itemView, "layout")
        }
        embeddedContainer.setOnClickListener(::onEmbeddedClicked)
    }

    private fun onEmbeddedClicked(view: View) {
        // A click does nothing when the bound status has no embedded content.
        statusItem.contentModel?.let {
            actionHandler.openArticle(it.item, view, "layout")
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val statusItem = packageItem as StatusItem
        this.statusItem = statusItem
        embeddedActions.bind(statusItem)

        socialBar.bind(statusItem.statusItem.item, true)
        // With no embedded content this passes null, so the icon is hidden and the duration text
        // is null.
        playbackView?.bind(statusItem.contentModel?.item)

        numberView.setTextOrHide(statusItem.numberLabel)

        val context = itemView.context

        // status text that is only a URL is not shown
        val rawText: String? = statusItem.statusText?.takeIf { !Patterns.WEB_URL.matcher(it).matches() }
        // linkifySectionLinks receives the section links, the brand_red colour and a callback that
        // opens the tapped subsection through the action handler.
        val statusText = rawText?.let { text ->
            text.linkifySectionLinks(
                sectionLinks = statusItem.sectionLinks,
                linkColor = context.getColorCompat(R.color.brand_red),
            ) {
                actionHandler.openSubsection(it)
            }
        }

        textView.text = statusText

        // Null text gives null != false, which is true, so the container is hidden. Blank text is
        // hidden too. Only text with at least one non-blank character shows the container.
        textContainer.visibility = if (statusText?.isBlank() != false) View.GONE else View.VISIBLE

        val contentModel = statusItem.contentModel
        if (contentModel != null) {
            embeddedContainer.visibility = View.VISIBLE
            embeddedTitle.text = contentModel.title
            // For ItemContainer items the publisher is built from the on_service and youtube
            // strings and then trimmed. orEmpty keeps a null author name from reaching getString.
            embeddedPublisher.text = if (contentModel.item is ItemContainer<*>) {
                context.getString(R.string.on_service, contentModel.authorName.orEmpty(), context.getString(R.string.youtube)).trim()
            } else {
                contentModel.authorName
            }

            // Without an image the container is hidden, so an image from a previous bind is not
            // shown.
            if (contentModel.image != null) {
                embeddedImageContainer.visibility = View.VISIBLE
                ImageManager.createRequestBuilder(context)
                    .withValidImage(contentModel.image)
                    .into(embeddedImage)
            } else {
                embeddedImageContainer.visibility = View.GONE
            }

            if (embeddedAvatar != null) {
                val image = contentModel.authorImage
                // Without an author image the avatar is hidden, so no earlier avatar stays
                // visible.
                if (image == null) {
                    embeddedAvatar.visibility = View.GONE
                } else {
                    embeddedAvatar.visibility = View.VISIBLE
                    ImageManager.createRequestBuilder(context)
                        .circleCrop()
                        .placeholderResource(R.drawable.avatar_default)
                        .withValidImage(image)
                        .into(embeddedAvatar)
                }
            }

            // With an embedded item the text is held to 3 lines; without one it may use
            // MAX_TEXT_LINES (10).
            textView.maxLines = 3
        } else {
            embeddedContainer.visibility = View.GONE
            textView.maxLines = MAX_TEXT_LINES
        }
    }

    companion object Factory {

        private const val MAX_TEXT_LINES = 10

        fun create(
            section: Section,
            viewType: CardType.Type.ItemViewType,
            parent: ViewGroup,
            actionHandler: SectionActionHandler
        ): StatusItemViewHolder {

            // Any view type other than the small and section variants falls back to the
            // medium-or-large layout, including types not meant for status cards.
            val layoutId = when (viewType) {
                CardType.Type.ItemViewType.ITEM_STATUS_SMALL -> R.layout.package_item_status_small
                CardType.Type.ItemViewType.ITEM_STATUS_SECTION -> R.layout.package_item_status_section
                else -> R.layout.package_item_status_medium_or_large
            }

            val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            // Only ITEM_STATUS_SECTION sets embeddedItemIsSection, and that leaves playbackView
            // null.
            return StatusItemViewHolder(section, itemView, actionHandler, viewType == CardType.Type.ItemViewType.ITEM_STATUS_SECTION)
        }
    }
}
