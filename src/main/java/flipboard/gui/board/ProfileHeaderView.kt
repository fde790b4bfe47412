/*
 * Shows a profile header filled either from the signed-in user's account or from a section's
 * profile link, and animates it while an enclosing AppBarLayout collapses. onMeasure stacks the
 * children's heights and stores scrollRange and scaleFactor. onLayout stacks the children top-down
 * and stores how far the avatar must travel to sit centred on the placeholder. The offset
 * listener, registered only while attached to an AppBarLayout parent, reads those four fields to
 * shrink and slide the avatar and hold the card still, so measure and layout must run before
 * offset events give meaningful motion.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.findView
import flipboard.gui.getViewDimen
import flipboard.gui.section.AvatarDrawableFactory
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import app.util2.lerp
import app.util2.setTextOrHide
import kotlin.math.min

class ProfileHeaderView(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {
    private val avatarImageViewPlaceholder: View by findView(this, R.id.profile_header_avatar_placeholder)
    private val avatarImageView: ImageView by findView(this, R.id.profile_header_avatar)
    private val cardView: View by findView(this, R.id.profile_header_card)
    private val nameTextView: TextView by findView(this, R.id.profile_header_name)
    private val usernameAndFollowersCountLayout: View by findView(this, R.id.profile_header_username_and_followers_count)
    private val usernameTextView: TextView by findView(this, R.id.profile_header_username)
    private val followersCountSeparatorView: View by findView(this, R.id.profile_header_followers_count_separator)
    private val followersCountTextView: TextView by findView(this, R.id.profile_header_followers_count)
    private val bioTextView: TextView by findView(this, R.id.profile_header_bio)
    private val profileAvatarSize by getViewDimen(R.dimen.profile_avatar_size)
    private val profileButtonsIconSize by getViewDimen(R.dimen.home_carousel_header_profile_icon_size)
    private val verifiedIconPadding by getViewDimen(R.dimen.item_space_very_small)
    /**
     * One instance is kept so the same object added in onAttachedToWindow is the one removed in
     * onDetachedFromWindow.
     */
    private val offsetChangedListener = AppBarOffsetListener()
    /**
     * Starts at 1 so the avatar keeps full size until onMeasure computes the real ratio.
     */
    private var scaleFactor = 1f
    /**
     * Set in onMeasure as minimumHeight minus measuredHeight, so it is negative whenever the
     * header is taller than its collapsed height.
     */
    private var scrollRange = 0f
    private var avatarOffsetX = 0
    private var avatarOffsetY = 0

    var onProfileClickListener: (() -> Unit)? = null
    var onFollowersClickListener: (() -> Unit)? = null

    init {
        // Inflation adds the children to this view, so it must come before the lookups used in the
        // click setup below.
        LayoutInflater.from(context).inflate(R.layout.profile_header, this)
        // The listeners are nullable and read at click time, so a click before they are assigned
        // does nothing.
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    /**
     * Rebinds from the account only; any section bound through bindSection is replaced.
     */
    fun refresh(context: Context) = bindAccount(context)

    fun bindAccount(context: Context) {
        // With no account, a generic profile label is shown and the username, bio and image URL
        // stay null.
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
        val accountName: String?
        val avatarImageUrl: String?
        val accountUsername: String?
        val accountDescription: String?

        if (account != null) {
            avatarImageUrl = account.avatarUrl
            accountName = account.name
            accountUsername = "@${account.username}"
            accountDescription = account.userService?.description
        } else {
            accountName = context.getString(R.string.your_profile)
            avatarImageUrl = null
            accountUsername = null
            accountDescription = null
        }

        // Built from account?.name, so with no account the name argument is null.
        val avatarPlaceholder = AvatarDrawableFactory.create(context, account?.name, profileAvatarSize)

        if (avatarImageUrl != null) {
            ImageManager.createRequestBuilder(context)
                .removeBorder()
                .placeholder(avatarPlaceholder!!)
                .withUrl(avatarImageUrl)
                .intoImageView(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(avatarPlaceholder)
        }

        // Null values from the no-account branch are passed through for setTextOrHide to handle.
        setTextOrHide(nameTextView, accountName)
        setTextOrHide(usernameTextView, accountUsername)
        setTextOrHide(bioTextView, accountDescription)
    }

    /**
     * Title always comes from the section; username, bio, badge and image come only from its
     * profile link.
     */
    fun bindSection(section: Section) {
        val title = section.title
        val sectionLink = section.meta.profileSectionLink
        val avatarImage: Image?
        val verifiedType: String?
        val sectionUsername: String?
        val sectionDescription: String?

        if (sectionLink != null) {
            avatarImage = sectionLink.image
            verifiedType = sectionLink.verifiedType
            sectionUsername = "@${sectionLink.username}"
            sectionDescription = sectionLink.description
        } else {
            avatarImage = null
            verifiedType = null
            sectionUsername = null
            sectionDescription = null
        }

        val avatarPlaceholder = AvatarDrawableFactory.create(context, title, profileAvatarSize)

        if (avatarImage != null) {
            ImageManager.createRequestBuilder(context)
                .removeBorder()
                .placeholder(avatarPlaceholder!!)
                .withImage(avatarImage)
                .intoImageView(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(avatarPlaceholder)
        }

        setTextOrHide(nameTextView, title)

        // The badge is cleared explicitly in the else branch so a rebind without verification
        // removes an earlier badge.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vip_account, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        } else {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        setTextOrHide(usernameTextView, sectionUsername)
        setTextOrHide(bioTextView, sectionDescription)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val parent = parent
        if (parent is AppBarLayout) {
            parent.addOnOffsetChangedListener(offsetChangedListener)
        }
    }

    /**
     * Unregisters before the superclass detach, mirroring the attach order.
     */
    override fun onDetachedFromWindow() {
        val parent = parent
        if (parent is AppBarLayout) {
            parent.removeOnOffsetChangedListener(offsetChangedListener)
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        val t = paddingTop
        val r = right - left - paddingRight

        with(MarginViewGroup) {
            // The card is placed at the top but its height is not added, so the avatar and text
            // stack over it.
            layoutAtTop(cardView, t, l, r, Gravity.CENTER_HORIZONTAL)
            // Each following child is placed below the summed heights of the children above it.
            val avatarImageViewHeight = layoutAtTop(avatarImageView, t, l, r, Gravity.START)
            val nameTextViewHeight = layoutAtTop(nameTextView, t + avatarImageViewHeight, l, r, Gravity.START)
            val usernameAndFollowersCountLayoutHeight = layoutAtTop(usernameAndFollowersCountLayout, t + avatarImageViewHeight + nameTextViewHeight, l, r, Gravity.START)
            layoutAtTop(bioTextView, t + avatarImageViewHeight + nameTextViewHeight + usernameAndFollowersCountLayoutHeight, l, r, Gravity.START)
        }

        val layoutRight = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In RTL the placeholder's start edge is the right inner edge.
        val avatarPlaceholderLeft = if (layoutRight) r else l

        // Centres the placeholder vertically in the band from 0 to minimumHeight, the collapsed
        // height.
        MarginViewGroup.layoutAtStart(
                avatarImageViewPlaceholder,
                avatarPlaceholderLeft,
                0,
                minimumHeight,
                Gravity.CENTER_VERTICAL,
                layoutRight)

        // Edge difference plus half the width difference aligns centres. Example: placeholder left
        // 16, width 40; avatar left 16, width 96 gives 0 + (40 - 96) / 2 = -28, moving the avatar
        // centre from 64 to 36, the placeholder centre.
        avatarOffsetX = if (layoutRight) {
            avatarImageViewPlaceholder.right - avatarImageView.right - (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            (avatarImageViewPlaceholder.left - avatarImageView.left) + (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        // Same centre alignment vertically; scaling about the view's default centre pivot keeps
        // the centres matched while it shrinks.
        avatarOffsetY = (avatarImageViewPlaceholder.top - avatarImageView.top) + (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildWithZeroMargins(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildWithZeroMargins(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithZeroMargins(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithZeroMargins(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildWithZeroMargins(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildWithZeroMargins(bioTextView, widthMeasureSpec, heightMeasureSpec)

        // Only the avatar and text rows count toward height; the card and placeholder are left
        // out.
        val desiredHeight = with(MarginViewGroup) {
            getHeightWithMargins(avatarImageView) +
            getHeightWithMargins(nameTextView) +
            getHeightWithMargins(usernameAndFollowersCountLayout) +
            getHeightWithMargins(bioTextView)
        }
        // Width takes the full spec size, and height is the stacked sum limited by the parent's
        // spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec))

        scrollRange = (minimumHeight - measuredHeight).toFloat()
        if (avatarImageView.measuredWidth > 0) {
            // Ratio the avatar shrinks to when collapsed, e.g. 32 / 96 ≈ 0.33 so it ends
            // icon-sized; skipped while width is 0 to avoid dividing by zero.
            scaleFactor = profileButtonsIconSize.toFloat() / avatarImageView.measuredWidth
        }
    }

    fun setFollowersCount(followersCount: String?) {
        // When logged out, both views are hidden whatever count is passed.
        val isLoggedOut = FlipboardManager.instance.currentUser.isAccountMissing
        if (isLoggedOut) {
            followersCountSeparatorView.visibility = GONE
            followersCountTextView.visibility = GONE
        } else {
            // The separator is hidden for null or blank so it never shows beside an empty count.
            followersCountSeparatorView.visibility = if (followersCount == null || followersCount.isBlank()) GONE else VISIBLE
            setTextOrHide(followersCountTextView, followersCount)
        }
    }

    private inner class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // verticalOffset is 0 or negative as the bar collapses; the opposite translation
            // cancels the scroll so the card stays put on screen.
            cardView.translationY = -verticalOffset.toFloat()
            // Reaches 1 once 40% of the scroll range has been scrolled
            val animationProgress = min(verticalOffset.toFloat() / scrollRange / 0.4f, 1f)
            // Both operands are negative, so progress is positive. Example: measuredHeight 600 and
            // minimumHeight 200 give scrollRange -400; offset -80 yields 0.2 / 0.4 = 0.5, and
            // offset -160 or beyond yields 1. Scale is then blended between 1 and scaleFactor by
            // that progress.
            val scale = lerp(animationProgress, 1f, scaleFactor)
            avatarImageView.scaleX = scale
            avatarImageView.scaleY = scale

            // At full progress the avatar has moved the whole avatarOffsetX computed in onLayout.
            avatarImageView.translationX = avatarOffsetX * animationProgress
            // Subtracting verticalOffset cancels the scroll, leaving only the move toward the
            // placeholder.
            avatarImageView.translationY = avatarOffsetY * animationProgress - verticalOffset
        }
    }
}
