/*
 * Binds the info row for the current video: title, a description with an expand/collapse control,
 * and the publisher avatar and byline. bind() resets the row to collapsed, then posts a check that
 * runs after layout and shows the control only when the description is cut off. Clicking the
 * control flips the expanded flag and switches the line limits. The action bar binder and the
 * byline's link callback both go through the shared actionHandler.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.SectionActionHandler
import ads.SectionTextFormatter
import ads.formatSummary
import app.feed.ActionBarBinder
import app.util2.nullIfBlank
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

class CurrentVideoInfoViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActionHandler
) : ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tv_player_current_video_info, parent, false)) {

    private val titleView = itemView.findViewById<TextView>(R.id.tv_video_title)!!
    private val descriptionView = itemView.findViewById<TextView>(R.id.tv_video_description)!!
    private val expandCollapseContainer = itemView.findViewById<View>(R.id.tv_video_description_expand_collapse_container)!!
    private val expandCollapseIcon = itemView.findViewById<View>(R.id.tv_video_description_expand_collapse_icon)!!
    private val publisherAvatar = itemView.findViewById<FLMediaView>(R.id.tv_video_publisher_avatar)!!
    private val publisherName = itemView.findViewById<TextView>(R.id.tv_video_publisher_name)!!
    private val itemHelper = ActionBarBinder(itemView, actionHandler, true, false)
    /**
     * Tracks the current state for toggleExpanded; bind always resets it to false.
     */
    private var expanded = false

    init {
        expandCollapseContainer.setOnClickListener { toggleExpanded() }
    }

    private fun toggleExpanded() {
        setExpanded(!expanded)
    }

    private fun updateExpandVisibility() {
        // Before the first layout pass there is no Layout, so this returns and leaves the control
        // hidden, as bind set it. For example, laid-out text of 2 lines gives lastLine 1, and the
        // control shows only if that line reports ellipsized characters. An empty layout gives
        // lastLine -1 and keeps the control hidden.
        val layout = descriptionView.layout ?: return
        val lastLine = layout.lineCount - 1
        val hasEllipsis = lastLine >= 0 && layout.getEllipsisCount(lastLine) > 0
        expandCollapseContainer.visibility = if (hasEllipsis) View.VISIBLE else View.GONE
    }

    private fun setExpanded(value: Boolean) {
        expanded = value
        // Expanded lifts both line limits. Collapsed caps the title at 4 lines and the description
        // at 2, and the icon's rotation marks which state is shown.
        if (value) {
            titleView.maxLines = Int.MAX_VALUE
            descriptionView.maxLines = Int.MAX_VALUE
            expandCollapseIcon.rotation = 180f
        } else {
            titleView.maxLines = 4
            descriptionView.maxLines = 2
            expandCollapseIcon.rotation = 0f
        }
    }

    override fun bind(item: ViewItem) {
        // Any other row type, or a target without a video item, leaves the holder as it was.
        val target = item as? VideoItemTarget ?: return
        val validItem = target.videoItem ?: return
        itemHelper.bind(validItem)
        val context = itemView.context

        titleView.text = validItem.title

        // Start collapsed with no expand/collapse row; measure after layout
        expandCollapseContainer.visibility = View.GONE

        // An excerpt equal to the title becomes null, so the same text isn't shown twice.
        val description = validItem.excerpt
            .let { if (it == validItem.title) null else it }
        val descriptionText = description?.let {
            formatSummary(
                it,
                null,
                context.resolveAttrData(R.attr.textSecondary),
                FlipboardManager.instance.fontBold
            )
        }
        descriptionView.setTextOrHide(descriptionText)
        setExpanded(false)
        // Posting defers the ellipsis check until the new text has been laid out under the
        // two-line limit set just above.
        descriptionView.post { updateExpandVisibility() }

        val author = validItem.sectionLink
        if (author != null) {
            val avatarImage = author.image
            if (avatarImage != null) {
                publisherAvatar.visibility = View.VISIBLE
                ImageManager.createRequestBuilder(context)
                    .placeholderResource(R.drawable.avatar_default)
                    .withValidImage(avatarImage)
                    .circleCrop()
                    .into(publisherAvatar)
            } else {
                publisherAvatar.visibility = View.GONE
            }

            // The name falls back from the author's title to the item's source name, and blank
            // strings count as absent. The trailing lambda forwards its argument to
            // actionHandler.openSubsection.
            publisherName.text = SectionTextFormatter.formatByline(
                context,
                author,
                author.title?.nullIfBlank() ?: validItem.sourceName?.nullIfBlank(),
                validItem.legacyItem.getItemPrice(),
                context.resolveAttrData(R.attr.textTertiary),
                FlipboardManager.instance.fontRegular,
                hasService = false,
                service = null
            ) { actionHandler.openSubsection(it) }
            // "high" exclusivity puts the red bolt drawable left of the name; any other value
            // clears it.
            publisherName.setCompoundDrawablesWithIntrinsicBounds(
                if (validItem.exclusivityType == "high") R.drawable.ic_redbolt else 0, 0, 0, 0
            )
        } else {
            // Without a section link all publisher fields are cleared, so values from an earlier
            // bind don't remain.
            publisherAvatar.visibility = View.GONE
            publisherName.text = null
            publisherName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }
}
