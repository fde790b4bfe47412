/*
 * Renders a feed item that links to another section as a full-bleed card: tile image, title,
 * optional byline and description, a follow button for the linked section, an action bar and a
 * pinned tag. bind fills every view from the item and must run before the view is attached,
 * because onAttachedToWindow reads the section and item that bind stores. Once attached, the
 * pinned tag follows the section's pinned state for this item, overriding the value set in bind.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.flipboard.ui.core.tag.PinnedItemTag
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.findView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import app.util2.StringFormatter

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
        FeedItemView {
    private val image: FLMediaView by findView(this, R.id.section_link_image)
    private val name: FLTextView by findView(this, R.id.section_link_name)
    private val author: FLTextView by findView(this, R.id.section_link_author)
    private val description: FLTextView by findView(this, R.id.section_link_description)
    private val followButton: FollowButton by findView(this, R.id.follow_button)
    private val itemActionBar: ItemActionBar by findView(this, R.id.item_action_bar)
    private val contentContainer: ViewGroup by findView(this, R.id.section_link_content)
    private val pinnedTagView: PinnedItemTag by findView(this, R.id.section_link_pinned_tag)

    private lateinit var item: FeedItem
    private lateinit var section: Section

    /**
     * Replaces the content container's padding with only the given top offset, zeroing the other
     * sides, and reports that the padding was applied.
     */
    override fun setContentTopPadding(topOffset: Int): Boolean {
        contentContainer.setPadding(0, topOffset, 0, 0)
        return true
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        val context = context
        ImageManager.createRequestBuilder(context)
                .withImage(item.section?.tileImage)
                .into(image)
        name.text = item.title

        // The byline is shown only when an author name exists; otherwise the row is removed from
        // layout with GONE.
        if (item.authorDisplayName != null) {
            author.text = StringFormatter.format(
                    resources.getString(R.string.toc_magazine_byline),
                    item.authorDisplayName
            )
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }

        // The follow button targets the section behind the item's detail link, resolved through
        // the current user, not the section that holds the item.
        val link = item.detailSectionLink
        val descriptionText = item.section?.description
        if (descriptionText != null) {
            description.text = descriptionText
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }
        followButton.setCentered(true)
        followButton.setInverted(true)
        val currentUser = FlipboardManager.instance.currentUser
        val linkedSection = currentUser.getSectionForLink(link)
        val ad = item.flintAd
        // For an ad item, its metric values go to the linked section before the follow button
        // receives that section and the ad.
        ad?.let {
            linkedSection.trackMetricValues(it.metric_values)
        }
        followButton.setSection(linkedSection)
        followButton.ad = ad
        followButton.setFeedId(section.remoteId)

        itemActionBar.bind(section, item, this)
        itemActionBar.inverted = true

        pinnedTagView.setVisibility(if (item.pinned) View.VISIBLE else View.GONE)
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem = item

    override fun isFullBleed(): Boolean = true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section.observeItemPinned(this, item.id)
            .subscribe { isPinned -> pinnedTagView.visibility = if (isPinned) View.VISIBLE else View.GONE }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.from = "section_item"
        // Hidden for read-only users; this is checked once, when inflation finishes, not on each
        // bind.
        followButton.setVisibility(if (!FlipboardManager.instance.currentUser.isReadOnly) View.VISIBLE else View.GONE)
    }

    /**
     * Top padding equals the action bar height only when full bleed on a phone; in every other
     * case it is reset to zero, and the other sides are always cleared.
     */
    fun setIsFullBleed(isFullBleed: Boolean) {
        var actionBarTopPadding = 0
        if (isFullBleed && FlipboardManager.instance.isPhone) {
            actionBarTopPadding = resources.getDimensionPixelSize(R.dimen.action_bar_height)
        }
        contentContainer.setPadding(0, actionBarTopPadding, 0, 0)
    }
}
