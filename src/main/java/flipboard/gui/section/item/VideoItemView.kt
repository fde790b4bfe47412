/*
 * Renders one video feed item as a row: bindItem fills the media thumbnail, title, publisher
 * attribution and playback duration, passing each text through setTextOrHide, and wires the
 * overflow button to open the item menu through SocialActionRouter. The item is held in a lateinit
 * field, so getItem only works after a bind that got past its null checks.
 */
package flipboard.gui.section.item

import ads.findActivity
import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.ItemActionEvent
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.model.FeedItem
import flipboard.service.Section
import app.util2.resolveAttrData
import app.util2.setTextOrHide

class VideoItemView(context: Context) : ConstraintLayout(context), FeedItemView {
    private lateinit var videoItem: FeedItem

    /**
     * Inflating with this as root returns this view itself, so setContentTopMargin ends up
     * changing this view's own top margin.
     */
    private val container = LayoutInflater.from(context).inflate(R.layout.layout_video_item_single, this)
    private val mediaView: FLMediaViewGroup = findViewById(R.id.item_video_media)!!
    private val titleView: TextView = findViewById(R.id.item_video_title)!!

    private val publisherView = findViewById<TextView>(R.id.item_video_publisher_attribution)!!
    private val durationView: TextView = findViewById(R.id.item_video_playback_duration)!!
    private val overflowButton: ImageView = findViewById(R.id.item_video_overflow_menu)!!

    override fun setContentTopMargin(offset: Int): Boolean {
        (container.layoutParams as ViewGroup.MarginLayoutParams).topMargin = offset
        return true
    }

    override fun getItem(): FeedItem {
        return videoItem
    }

    override fun getView(): VideoItemView {
        return this
    }

    override fun isCarouselPage(): Boolean {
        return false
    }

    private companion object {
        /**
         * Opens the section info menu from the hosting activity, tagged as coming from "layout",
         * with the publication center, comment composer and comment feed all enabled.
         */
        private fun openItemMenu(itemView: VideoItemView, section: Section, item: FeedItem, view: View) {
            SocialActionRouter.handleSectionInfo(
                SectionNavArgs(
                    flipboardActivity = itemView.findActivity(),
                    section = section,
                    navFrom = "layout"
                ),
                ItemActionEvent.ItemActionArgs(item, itemView.getView(), shouldShowPublicationCenter = true, shouldShowCommentComposeCard = true, shouldIncludeCommentFeed = true)
            )
        }
    }

    override fun bindItem(section: Section?, containerSection: Section?, item: FeedItem?) {
        // An early return leaves videoItem unset on a first bind, so getItem would then throw.
        if (containerSection == null) return
        if (item == null) return
        videoItem = item

        item.availableImage?.let {
            mediaView.setImages(listOf(it), null, null)
        }

        titleView.setTextOrHide(videoItem.strippedTitle)

        val publisherName = AttributionTextFormatter.format(context, containerSection, item, resolveAttrData(context, R.attr.textTertiary), true, true, true)
        publisherView.setTextOrHide(publisherName)

        // A zero or negative duration becomes null and is passed on as no text; 125 seconds
        // formats as "02:05".
        val duration = item.duration.takeIf { it > 0 }
        val timeString = duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
        durationView.setTextOrHide(timeString)

        // The listener captures containerSection and item from this bind, so each rebind replaces
        // it.
        overflowButton.setOnClickListener { v ->
            openItemMenu(this, containerSection, item, v)
        }
    }
}
