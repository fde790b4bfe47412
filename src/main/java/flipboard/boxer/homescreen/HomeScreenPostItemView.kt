/*
 * Fills one home-screen post row from a FeedItem and wires its taps to navigation and social
 * actions. Required child views resolve lazily through findView, and optional ones through
 * findViewById, which can return null. Each call to bind sets the title, attribution, topic tag,
 * image with video badge, duration and excerpt. Most fields are set for both the shown and the
 * hidden case, so a reused view can be bound to another item. The overflow menu is built only when
 * its button is tapped, using the item captured by the last bind.
 */
package flipboard.boxer.homescreen

import android.content.Context
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.briefing.items.BriefingManager
import app.util2.getColorCompat
import app.util2.resolveAttrData
import app.util2.setTextOrHide
import ads.BriefingNavigator
import ads.activityOf
import ads.formatTopicHeader
import flipboard.briefings.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.OverflowMenu
import flipboard.gui.findView
import flipboard.gui.getViewDimen
import flipboard.gui.section.AdOverrideSettings
import flipboard.gui.section.AvatarDrawableFactory
import flipboard.gui.section.CommentaryEvent
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.SocialActionRouter
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import java.util.Locale

class HomeScreenPostItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    private val titleView by findView<TextView>(R.id.homescreen_item_post_title)
    private val topicTagView by findView<TextView>(R.id.homescreen_item_post_topic_tag)
    private val publisherView by findView<FLTextView>(R.id.homescreen_item_post_publisher)
    private val imageView by findView<FLMediaView>(R.id.homescreen_item_post_image)
    private val videoIcon by findView<View>(R.id.homescreen_item_post_video_icon)
    private val overflowButton by findView<FLChameleonImageView>(R.id.homescreen_item_post_overflow_button)

    /**
     * Spacing depends on device class, phone or tablet, and is used only as the first item's
     * horizontal padding.
     */
    private val itemSpacing by getViewDimen(if (FlipboardManager.instance.isPhone) R.dimen.homescreen_item_spacing_phone
    else R.dimen.homescreen_item_spacing_tablet)
    private val itemContainer by findView<View>(R.id.homescreen_post_item_container)

    // Optional views: the layout may not contain them, so they can be null
    private val excerptView by lazy { findViewById<FLTextView>(R.id.homescreen_item_post_excerpt) }
    private val videoDuration by lazy { findViewById<FLTextView>(R.id.homescreen_post_item_duration) }

    fun bind(feedItem: FeedItem,
             isFirstItem: Boolean,
             navFrom: String,
             chameleonColor: Int,
             itemClicked: (FeedItem, String) -> Unit,
             shouldShowImage: Boolean = true,
             shouldShowExcerpt: Boolean = false) {
        // The first item gets full opacity and itemSpacing on its left and right, and keeps its
        // existing top and bottom padding.
        if (isFirstItem) {
            itemContainer.setAlpha(1f)
            itemContainer.setPadding(itemSpacing, itemContainer.paddingTop, itemSpacing, itemContainer.paddingBottom)
        }
        // The lambda captures this bind's item and navFrom, and a later bind replaces it.
        setOnClickListener { itemClicked(feedItem, navFrom) }
        titleView.setTextOrHide(feedItem.strippedTitle)

        // The first item uses the fixed gray_90 color, while later items use the theme's
        // textTertiary attribute; the chosen color is passed into the attribution text.
        val textColor = when (isFirstItem) {
            true -> context.getColorCompat(flipboard.core.R.color.gray_90)
            else -> context.resolveAttrData(flipboard.core.R.attr.textTertiary)
        }

        val attribution = AvatarDrawableFactory.formatAttribution(context, null, feedItem, textColor, true, false, false)
        publisherView.setTextOrHide(attribution)
        // toValidSectionLink can yield null, and then the listener is cleared below so a reused
        // view cannot open a previous item's author.
        val authorSectionLink = feedItem.authorSectionLink?.toValidSectionLink()
        if (authorSectionLink != null) {
            publisherView.setOnClickListener {
                BriefingNavigator.openSection(activityOf(),
                        authorSectionLink,
                        showDialog = false,
                        navFrom = "briefing_section_link",
                        campaign = "briefing_plus_publisher_attribution")
            }
        } else {
            publisherView.setOnClickListener(null)
        }

        val topicSectionLink = feedItem.topicSectionLink?.toValidSectionLink()

        if (topicSectionLink?.title != null) {
            // If the tag view has no text locale, the configuration locale is used instead, so
            // uppercasing follows the display language before formatTopicHeader runs.
            val locale: Locale = topicTagView.textLocale ?: resources.configuration.locale
            topicTagView.text = topicSectionLink.title?.uppercase(locale)?.formatTopicHeader()
            topicTagView.setOnClickListener {
                BriefingNavigator.openSection(activityOf(),
                        topicSectionLink,
                        showDialog = false,
                        navFrom = "briefing_topic_tag",
                        campaign = "briefing_plus_topic_tag")
            }
            topicTagView.visibility = View.VISIBLE
        } else {
            topicTagView.visibility = View.GONE
        }

        // Clearing the media view first keeps a previous item's image from staying visible while
        // the new one loads, or when none is shown.
        imageView.reset()
        if (shouldShowImage && feedItem.availableImage != null) {
            imageView.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(context)
                    .placeholderResource(flipboard.core.R.drawable.light_gray_box)
                    .withImage(feedItem.availableImage)
                    .intoMediaView(imageView)
            // The video badge appears only together with a shown image, and is hidden in the else
            // branch.
            videoIcon.visibility = when (feedItem.isVideo) {
                true -> View.VISIBLE
                false -> View.GONE
            }

        } else {
            imageView.visibility = View.GONE
            videoIcon.visibility = View.GONE
        }

        // formatElapsedTime takes seconds, so a duration of 3725 is shown as 1:02:05; a zero or
        // negative duration hides the optional duration view.
        if (feedItem.isVideo && feedItem.duration > 0L) {
            val duration = DateUtils.formatElapsedTime(feedItem.duration)
            videoDuration?.setTextOrHide(duration)
        } else {
            videoDuration?.visibility = View.GONE
        }

        // The excerpt appears only when the caller asks for it and the layout has the view;
        // setTextOrHide then handles a missing excerpt text.
        if (shouldShowExcerpt) {
            excerptView?.setTextOrHide(feedItem.strippedExcerptText)
        } else {
            excerptView?.visibility = View.GONE
        }

        // The button is recolored only when chameleonColor equals 2, white over an image and
        // buttonReducedContrast without one; any other value leaves its color unchanged.
        if (chameleonColor == 2) {
            val color = when (feedItem.availableImage != null) {
                true -> context.getColorCompat(R.color.white)
                false -> context.resolveAttrData(flipboard.core.R.attr.buttonReducedContrast)
            }
            overflowButton.setDefaultColor(color)
        }

        // The button is visible if the item can either take a reply or share its link.
        overflowButton.visibility = when (feedItem.primaryItem.canReply || feedItem.canShareLink) {
            true -> VISIBLE
            false -> GONE
        }

        overflowButton.setOnClickListener {
            // The menu is created fresh on each tap, so its entries reflect the item and the user
            // state at that moment.
            val menu = OverflowMenu(context, overflowButton)
            // Share and flip are both offered only when the link can be shared.
            if (feedItem.canShareLink) {
                menu.addItem(flipboard.core.R.string.share_button) {
                    val nav = SectionNavArgs(activityOf(), BriefingManager.getSection(), "briefing_layout")
                    val shareInfo = AdOverrideSettings.ItemShareInfo(feedItem)
                    SocialActionRouter.handleShareInfo(nav, shareInfo)
                }
                menu.addItem(flipboard.core.R.string.flip_button) {
                    BriefingNavigator.share(activityOf(), feedItem, "briefing_layout", "briefing_plus_flip")
                }
            }
            // Commentary and muting are offered only to a user who is not anonymous.
            if (!FlipboardManager.instance.currentUser.isAnonymous) {
                if (feedItem.primaryItem.canReply) {
                    menu.addItem(flipboard.core.R.string.social_action_commentary) {
                        val nav = SectionNavArgs(activityOf(), BriefingManager.getSection(), "briefing_layout")
                        val sectionItem = CommentaryEvent.CommentaryClickedEvent(feedItem)
                        SocialActionRouter.handleComment(nav, sectionItem)
                    }
                }
                if (feedItem.canMute) {

                    // The string resource is used as a format template, with the item's source
                    // domain filled in.
                    val hideLabel = activityOf()
                            .getString(flipboard.core.R.string.less_like_this_mute_domain).format(feedItem.sourceDomain)
                    menu.addTitledItem(hideLabel) {
                        FlipboardManager.instance.currentUser.muteSourceDomain(feedItem.sourceDomain)
                    }
                }
            }
            // The menu is shown only after all the entries allowed by the checks above have been
            // added.
            menu.show()
        }
    }
}
