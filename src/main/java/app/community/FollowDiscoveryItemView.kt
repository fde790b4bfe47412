/*
 * Lays out one recommended-topic row: a title with a follower-count subtitle below it on the left,
 * and a follow button pinned to the right. onMeasure sizes the button first and narrows both text
 * views by its width. onLayout stacks the texts from the top down. bind fills the texts and, when
 * the topic matches one of the current user's sections, wires the follow button and the row click.
 * Follow taps are reported through onFollow, which receives this row.
 */
package app.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.util2.StringFormatter
import app.util2.setTextOrHide
import items.FeedItemWrapper
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.MeasuredLayout
import flipboard.gui.findView
import flipboard.gui.section.AvatarDrawableFactory
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ads.formatCompactCount
import ads.formatTopicLabel
import kotlin.math.max

// A single topic row of the follow-discovery list, with a follow button
class FollowDiscoveryItemView(context: Context) : MeasuredLayout(context) {

    var item: FeedItemWrapper<FeedItem>? = null

    /**
     * Invoked on follow-button taps, which are wired only when bind finds a matching user section.
     */
    var onFollow: ((FollowDiscoveryItemView) -> Unit)? = null

    private val titleView: TextView by findView(R.id.follow_discovery_list_item_title)
    private val subtitleView: TextView by findView(R.id.follow_discovery_list_item_subtitle)
    private val followButton: FollowButton by findView(R.id.follow_discovery_list_item_follow_button)

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val contentRight = right - left - paddingRight
        val paddingTop = paddingTop
        val contentBottom = bottom - top - paddingBottom
        val helper = MeasuredLayout.Companion

        var nextTop = paddingTop
        // The return value of layoutAtTop advances nextTop, so the subtitle starts directly below
        // the title.
        nextTop += helper.layoutAtTop(titleView, nextTop, paddingLeft, contentRight, Gravity.LEFT)
        helper.layoutAtTop(subtitleView, nextTop, paddingLeft, contentRight, Gravity.LEFT)
        // The button is placed against the right content edge and top-aligned within the padded
        // height, independent of the text stack.
        helper.layoutAtRight(followButton, contentRight, paddingTop, contentBottom, Gravity.TOP)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val helper = MeasuredLayout.Companion
        measureChildWithZeroMargins(followButton, widthMeasureSpec, heightMeasureSpec)

        val followButtonWidth = helper.getWidthWithMargins(followButton)

        // Passed as widthUsed so the texts get the remaining width. With a 400px spec and a button
        // 120px wide including margins, title and subtitle get at most 280px, minus padding and
        // their own margins.
        val availableWidth = followButtonWidth

        measureChildWithMargins(titleView, widthMeasureSpec, availableWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, availableWidth, heightMeasureSpec, 0)

        // Height is the taller of the two stacked texts and the button, so the row is never
        // shorter than the button.
        val contentHeight = max(helper.getHeightWithMargins(titleView) + helper.getHeightWithMargins(subtitleView), helper.getHeightWithMargins(followButton))
        val height = paddingTop + paddingBottom + contentHeight

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    fun bind(sectionLinkItem: FeedItemWrapper<FeedItem>, section: Section?/*The current section*/) {
        this.item = sectionLinkItem

        val sectionToBind = FlipboardManager.instance.currentUser.findSection(sectionLinkItem.getSectionId())

        titleView.text = sectionLinkItem.title.orEmpty().formatTopicLabel()

        val numberOfFollows = sectionLinkItem.legacyItem.section?.followers?.toInt()
        // A missing or zero count passes null to setTextOrHide. A count of one uses the singular
        // string. Any other count, such as 2500, is compacted and inserted into the format string.
        val followText: CharSequence? = when (numberOfFollows) {
            null, 0 -> null
            1 -> context.getString(R.string.follower_list_header_singular)
            else -> StringFormatter.format(context.getString(R.string.share_this_passion_format, numberOfFollows.formatCompactCount()))
        }
        subtitleView.setTextOrHide(followText)

        // Without a matching user section no listeners are set here, so this binding adds no
        // follow or row-click handling.
        if (sectionToBind != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(sectionToBind)
            if (section != null) {
                section.sectionId.let { followButton.setFeedId(it) }
            }
            followButton.setOnClickListener(this::onFollowClick)
            setOnClickListener {
                onCardClick(sectionToBind, it)
            }
        }
    }

    private fun onFollowClick(view: View) {
        onFollow?.invoke(this)
    }

    private fun onCardClick(section: Section, view: View) {
        val handler = SectionLinkHandler.fromSection(section)
        handler.open(context, "follow_discovery")
    }
}
