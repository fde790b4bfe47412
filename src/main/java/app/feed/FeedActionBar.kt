/*
 * A toolbar view for a feed screen. It inflates its own layout and shows one of two modes. In one,
 * a single centered button stands alone. In the other, a back button sits at the start, a button
 * container at the end, and a title (a masthead image or text) between them. Callers set the mode
 * and button visibility through bindSection, which ends by calling
 * updateFollowAndPersonalizeButtons. onMeasure and onLayout then read those visibilities and
 * measured widths to place the children by hand, mirroring the placement for right-to-left
 * layouts.
 */
package app.feed

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.flipboard.data.models.ValidSectionLink

import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.service.ConfigSettingsLoader
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.isOwnedBy
import flipboard.util.ImageManager

import ads.RemoteIdUtil
import ads.SectionTextFormatter
import ads.formatTopicHeader
import ads.getActivity

import app.util2.ColorUtils
import util.VersionUtils
import app.util2.resolveAttrData
import app.util2.AndroidExtensions

import items.FollowParams

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class FeedActionBar(context: Context) : MarginViewGroup(context) {
    // The layout is inflated before the views below are looked up.
    init {
        LayoutInflater.from(this.context).inflate(R.layout.package_action_bar_ngl, this)
        // Width matches the parent and height comes from a fixed dimension, but onMeasure still
        // reports whatever sizes the measure specs carry.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.package_action_bar_height))
        setBackgroundColor(resolveAttrData(this.context, R.attr.backgroundDefault))
    }

    /**
     * Each lookup that ends in !! throws during construction if the inflated layout lacks that id.
     */
    val backButton: View = findViewById(R.id.package_action_bar_back_button)!!

    /**
     * The text view is looked up inside this button's own subtree; its text and colour are set
     * once here and never rebound.
     */
    val flipboardButton: View = findViewById<View>(R.id.package_action_bar_flipboard_button)!!.apply {
        val toolbarText = findViewById<TextView>(R.id.toolbar_up_text)!!.apply {
            text = SectionTextFormatter.buildReadMoreText(this.context)
            setTextColor(resolveAttrData(this.context, R.attr.textPrimary))
        }
    }

    /**
     * The drop arrow inside the title view is tinted with the same textPrimary colour the title
     * text uses.
     */
    val sectionTitleView: View = findViewById<View>(R.id.package_action_bar_title)!!.apply {
        val arrow = findViewById<ImageView>(R.id.header_drop_arrow)!!
        arrow.colorFilter = ColorUtils.colorFilterFor(resolveAttrData(this.context, R.attr.textPrimary))
    }
    private val titleText: TextView = findViewById(R.id.header_title)!!
    private val titleImageView: FLMediaView = findViewById(R.id.header_title_image)!!

    private val buttonsContainer: View = findViewById(R.id.package_action_bar_buttons_container)!!
    val personalizeButton: View = findViewById(R.id.package_action_bar_personalize_button)!!
    val inviteButton: View = findViewById(R.id.package_action_bar_invite_button)!!
    val shareButton: View = findViewById(R.id.package_action_bar_share_button)!!
    val flipButton: ImageView? = findViewById(R.id.package_action_bar_flip_button)
    val flipComposeButton: View = findViewById(R.id.package_action_bar_flip_compose_button)!!
    val followButton: FollowButton = findViewById(R.id.package_action_bar_follow_button)!!
    val overflowButton: View = findViewById(R.id.package_action_bar_overflow_button)!!

    /**
     * Passes the navigation origin string through to the follow button's from property.
     */
    fun setNavFrom(navFrom: String) {
        followButton.from = navFrom
    }

    /**
     * The visuals come from root when it is given, otherwise from section; section itself is used
     * only to pick a sub-title from sectionLinks. With flipboardOnly, only the centered button
     * shows, and the follow and personalize logic is not run.
     */
    fun bindSection(section: Section, root: Section?, sectionLinks: List<ValidSectionLink>?, flipboardOnly: Boolean) {
        val bindSection = root ?: section
        if (flipboardOnly) {
            buttonsContainer.visibility = View.GONE
            sectionTitleView.visibility = View.GONE
            flipboardButton.visibility = View.VISIBLE
        } else {
            buttonsContainer.visibility = View.VISIBLE
            sectionTitleView.visibility = View.VISIBLE
            flipboardButton.visibility = View.GONE

            // The theme flag defaults to false when the attribute is absent; a dark theme takes
            // the light logo so that it contrasts with the background.
            val masthead = if (AndroidExtensions.resolveBooleanAttr(context, R.attr.isDarkTheme, false))
                bindSection.meta.mastheadLogoLight
            else
                bindSection.meta.mastheadLogoDark
            // A masthead with a valid URL replaces the text title entirely, so the text and the
            // image view are never both visible.
            if (masthead != null && masthead.hasValidUrl()) {
                titleText.visibility = View.GONE
                titleImageView.apply {
                    setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    ImageManager.createRequestBuilder(context).load(masthead).into(this)
                    visibility = View.VISIBLE
                }
            } else {
                titleText.apply {
                    // Example: root titled "News" and a link whose remoteId matches section titled
                    // "Tech" gives "News:\nTech". If no link matches or the link title equals
                    // "News", the result is just "News". A topic root then formats the whole
                    // combined string as a topic header.
                    text = if (root != null && sectionLinks != null) {
                        var title = root.title
                        val sectionTitle = sectionLinks.firstOrNull { it.remoteId == section.remoteId }?.title
                        if (sectionTitle != null && sectionTitle != title) {
                            title = "$title:\n$sectionTitle"
                        }
                        if (root.isTopic) title?.formatTopicHeader() else title
                    } else {
                        if (section.isTopic) section.title?.formatTopicHeader() else section.title
                    }
                    setTextColor(resolveAttrData(context, R.attr.textPrimary))
                    visibility = View.VISIBLE
                }
                titleImageView.visibility = View.GONE
            }

            // Editable sections get share and flip while compose is hidden; other sections show
            // compose only when the current user owns them.
            if (bindSection.isEditable()) {
                shareButton.visibility = View.VISIBLE
                flipButton!!.visibility = View.VISIBLE
                flipComposeButton.visibility = View.GONE
            } else {
                shareButton.visibility = View.GONE
                flipButton!!.visibility = View.GONE
                val currentUser = FlipboardManager.instance.currentUser
                flipComposeButton.visibility = if (bindSection.isOwnedBy(currentUser)) View.VISIBLE else View.GONE
            }
            updateFollowAndPersonalizeButtons(bindSection)
        }
    }

    /**
     * Editable sections hide follow, personalize and invite. Otherwise invite and follow are never
     * shown together, because invite wins whenever its conditions hold.
     */
    fun updateFollowAndPersonalizeButtons(section: Section) {
        if (section.isEditable()) {
            followButton.visibility = View.GONE
            personalizeButton.visibility = View.GONE
            inviteButton.visibility = View.GONE
        } else {
            val fm = FlipboardManager.instance
            val currentUser = fm.currentUser
            val isLoggedIn = !fm.currentUser.isAccountMissing()
            val isPublicTopic = isLoggedIn && section.isTopic && section.isPublic
            val account = currentUser.findAccountByService("flipboard")
            val sectionTitle = section.title

            // Invite requires all of these: not isBoxerApp, a passing version check against the
            // configured enableBranchSdkMinAppVersion, a logged-in user, a public topic, an
            // account for the "flipboard" service, and a non-null title.
            val doRenderInviteButton = !FlipboardManager.instance.isBoxerApp &&
                VersionUtils.isAtLeast("4.3.24", ConfigSettingsLoader.getConfig().enableBranchSdkMinAppVersion) &&
                isPublicTopic && section.isTopic && account != null && sectionTitle != null

            // Follow is offered only when invite is not, the current user can follow the section,
            // and the user's isSyncAllowed is false.
            val doRenderFollowButton = !doRenderInviteButton &&
                section.canBeFollowedBy(currentUser) && !fm.currentUser.isSyncAllowed()


            followButton.visibility = if (doRenderFollowButton) View.VISIBLE else View.GONE
            inviteButton.visibility = if (doRenderInviteButton) View.VISIBLE else View.GONE

            if (doRenderFollowButton) {
                // Prefers the current user's own Section with the same remoteId and falls back to
                // the bound one, so the button and its feed id use whichever is found.
                val userSection = currentUser.findSection(section.remoteId) ?: section
                followButton.setSection(userSection)
                followButton.setFeedId(userSection.remoteId)
                personalizeButton.visibility = View.GONE
            } else {
                // Personalize shows for topics and for non-topic user magazines that are not
                // removable; every other case hides it.
                personalizeButton.visibility =
                    if (!section.isTopic && (!section.isUserMagazine || section.isRemovable)) View.GONE else View.VISIBLE
                // The null checks are repeated here so that sectionTitle and account are non-null
                // inside the click lambda.
                if (doRenderInviteButton && sectionTitle != null && account != null) {
                    // A click shows a loading dialog, then builds the follow parameters on the IO
                    // dispatcher. Each intent the returned flow emits is started on the main
                    // thread, and the "loading" dialog is dismissed there. A null flow only
                    // dismisses the dialog.
                    inviteButton.setOnClickListener {
                        DialogHelper.showLoadingDialog(getActivity())
                        GlobalScope.launch(Dispatchers.IO) {
                            FlipboardManager.instance
                                .createBranchIntent(
                                    context,
                                    FollowParams(
                                        RemoteIdUtil.getAuthStrippedRemoteId(section.remoteId),
                                        sectionTitle,
                                        (account.userService?.getProfileSection()?.remoteid ?: account.userService?.service
                                            ?: account.service)!!,
                                        currentUser.uid,
                                        account.name,
                                        account.profileUrl,
                                        section.meta.sourceURL
                                    )
                                )
                                ?.collectLatest { intent ->
                                    withContext(Dispatchers.Main) {
                                        context.startActivity(intent)
                                        DialogHelper.dismissDialogSafely(getActivity(), "loading")
                                    }
                                }
                                ?: withContext(Dispatchers.Main) {
                                    DialogHelper.dismissDialogSafely(getActivity(), "loading")
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * The edges are in this view's own coordinates, inset by padding; with width 1080 and no
     * padding, leftEdge is 0 and rightEdge is 1080.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftEdge = paddingLeft
        val topEdge = paddingTop
        val rightEdge = right - left - paddingRight
        val bottomEdge = bottom - top - paddingBottom

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val backButtonEdge = if (isRtl) rightEdge else leftEdge
        val helper = MarginViewGroup.Companion
        // In RTL the start edge is the right edge, so the back button and the container swap
        // sides.
        helper.layoutAtStart(backButton, backButtonEdge, topEdge, bottomEdge, Gravity.CENTER_VERTICAL, isRtl)
        val overflowEdge = if (isRtl) leftEdge else rightEdge
        // buttonContainerEdge is overflowEdge shifted by the value layoutAtEnd returns for the
        // container; the title is placed against it.
        val buttonContainerEdge = overflowEdge + helper.layoutAtEnd(buttonsContainer, overflowEdge, topEdge, bottomEdge, Gravity.CENTER_VERTICAL, isRtl)

        if (flipboardButton.visibility == View.VISIBLE) {
            helper.layoutCentered(flipboardButton, leftEdge, topEdge, rightEdge, bottomEdge)
        } else {
            // Example in LTR: with width 1080 and a title 400 wide with margins, maxWidth is 340
            // and the title ends at min(containerEdge, 740). That spans 340 to 740 and so is
            // centered, unless the container reaches further toward the start, in which case the
            // title ends at the container instead.
            val maxWidth = (rightEdge - leftEdge - helper.getWidthWithMargins(sectionTitleView)) / 2
            val titleEdge = if (isRtl)
                max(buttonContainerEdge, leftEdge + maxWidth)
            else
                min(buttonContainerEdge, rightEdge - maxWidth)
            helper.layoutAtEnd(sectionTitleView, titleEdge, topEdge, bottomEdge, Gravity.CENTER_VERTICAL, isRtl)
        }
    }

    /**
     * The back button and the container are measured first, so their widths with margins can be
     * passed as used width when measuring the centered button and the title. Both of those are
     * measured whatever their visibility.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildWithZeroMargins(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildWithZeroMargins(buttonsContainer, widthMeasureSpec, heightMeasureSpec)

        val helper = MarginViewGroup.Companion
        val horizontalDecorations = helper.getWidthWithMargins(backButton) +
            helper.getWidthWithMargins(buttonsContainer)

        measureChildWithMargins(flipboardButton, widthMeasureSpec, horizontalDecorations,
            heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, horizontalDecorations,
            heightMeasureSpec, 0)

        setMeasuredDimension(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.getSize(heightMeasureSpec)
        )
    }
}
