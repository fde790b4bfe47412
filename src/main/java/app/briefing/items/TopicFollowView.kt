/*
 * Lays out a row with the topic title at the start and a follow button at the end. onMeasure
 * measures the button first, gives the title whatever width is left, and takes the taller of the
 * two as the row's height. onLayout vertically centers both views and mirrors their sides for
 * right-to-left layouts. bindTopic uppercases the title in the text view's locale or the
 * configuration's first locale, formats it as a topic header for the topic feed type, resolves a
 * Section and configures the follow button with it.
 */
package app.briefing.items

import ads.formatTopicHeader
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.briefing.BriefingSections
import flipboard.briefings.app.R
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale
import kotlin.math.max

class TopicFollowView(context: Context) : MarginViewGroup(context) {

    /**
     * The layout is inflated into this view in init, so these lookups find its children.
     */
    private val topicTagView: TextView by findView(R.id.search_result_topic_text)
    private val followButton: FollowButton by findView(R.id.search_result_follow_button)

    init {
        LayoutInflater.from(context).inflate(R.layout.search_result_item_topic_follow, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The coordinates are relative to this view, so both children are placed within the range
        // 0 to h.
        val w = right - left
        val h = bottom - top
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val helper = MarginViewGroup
        val verticalGravity = Gravity.CENTER_VERTICAL
        helper.layoutAtStart(topicTagView, 0, 0, h, verticalGravity, isRtl)
        helper.layoutAtEnd(followButton, w, 0, h, verticalGravity, isRtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure the follow button first
        measureChildWithZeroMargins(followButton, widthMeasureSpec, heightMeasureSpec)
        val helper = MarginViewGroup

        // Width taken by the follow button
        val buttonsWidth = helper.getWidthWithMargins(followButton)
        // topicTagView is measured with the width that is left next to the button
        measureChildWithMargins(topicTagView, widthMeasureSpec, buttonsWidth, heightMeasureSpec, 0)

        // Group height is the taller of the two views
        val height = max(helper.getHeightWithMargins(topicTagView), helper.getHeightWithMargins(followButton))

        // The width is taken from the spec size whatever its mode, so it does not depend on the
        // content.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, height)
    }

    fun bindTopic(topicItem: TopicItem, navFrom: String, includeSubscribeButton: Boolean = true, followButtonClicked: ((Section, Boolean) -> Unit)? = null) {
        // Configuration.locales exists only from API 24; older versions fall back to the
        // deprecated single locale.
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            (resources.configuration.locale)
        }
        // the text view's own locale wins if it has one
        val textLocale: Locale? = topicTagView.textLocale
        val titleLocale = textLocale ?: locale

        // Set the topic, uppercased in the title's locale
        topicTagView.text = with(topicItem.topicInfo.title) {
            // The !! throws if neither the text view nor the configuration supplies a locale.
            val localizedString: CharSequence = uppercase(titleLocale!!)
            if (topicItem.topicInfo.feedType == "topic") {
                localizedString.formatTopicHeader()
            } else localizedString
        }

        // Look up section
        val section = (FlipboardManager.instance.currentUser.findSection(topicItem.topicInfo.remoteid)
                ?: if (topicItem.freeTopicCategoryId != null) {
                    // A topic not among the user's sections is resolved as a briefing section when
                    // it has a free category, and otherwise a new Section is built from topicInfo.
                    // The !! throws if that lookup returns null.
                    BriefingSections.getBriefingSection(context, topicItem.topicInfo.remoteid, topicItem.freeTopicCategoryId)
                } else {
                    Section(topicItem.topicInfo)
                })!!

        followButton.from = navFrom
        followButton.setOnFollowButtonClicked(followButtonClicked)
        followButton.setSection(section)
        // An account is required only when the subscribe button is wanted and the topic is not a
        // free topic.
        followButton.setRequireAccount(includeSubscribeButton && topicItem.freeTopicCategoryId == null)
    }
}
