/*
 * Toggle view that flips between a follow button and a following button for one Section and turns
 * taps into follow or unfollow actions. Both inner buttons route to setFollowing, which either
 * hands the change to a caller-supplied callback or runs the default flow: account or login gates,
 * a blocked-unfollow guard, an async follow with a toast, or an unfollow confirmation dialog.
 * While attached, the view listens for following-change events and re-syncs the flipper for its
 * own section. Taps do nothing until setSection is called, and setting a follow callback stops
 * setSection, attach and events from driving the flipper.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import ads.BriefingNavigator
import ads.SignInManager
import ads.activityOf
import app.boards.FollowedTopicNavigator
import dialogs.AlertDialogFragment
import dialogs.DialogCallback
import flipboard.activities.AccountLoginActivity
import flipboard.activities.SectionTarget
import flipboard.activities.TopicNavTarget
import flipboard.core.R
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.Favorites
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import messages.AppLogger
import app.rx.bindView
import app.util2.StringFormatter
import app.util2.ColorUtils.colorFilterForResource
import app.util2.getColorCompat
import app.util2.getDrawableCompat
import app.util2.observeOnComputation

class FollowButton : FrameLayout {
    private val followButton: TextView by findView(this, R.id.follow_button_internal)
    private val followingButton: FLChameleonImageView by findView(this, R.id.following_button_internal)
    private val followingButtonFlipper: ViewFlipper by findView(this, R.id.follow_button_flipper)

    /**
     * Fired after every inner tap with this view as the source, because the overridden
     * setOnClickListener stores the listener here instead of registering it on the frame.
     */
    private var clickListener: View.OnClickListener? = null
    /**
     * Null until setSection is called, and setFollowing returns at once while it is null.
     */
    private var section: Section? = null
    private var requireAccount = false
    /**
     * When non-null, replaces the whole default follow flow, and the flipper then follows the taps
     * instead of section.isFollowed.
     */
    private var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null
    /**
     * Invoked just before the personalize sheet opens after a follow.
     */
    var onShowPersonalizeSheet: (() -> Unit)? = null
    /**
     * Source label passed to the briefing path, the first login path, the follow call and the
     * unfollow dialog.
     */
    var from: String = "follow_button"
    var ad: Ad? = null
    /**
     * Forwarded only to followSectionAsync.
     */
    private var feedId: String? = null

    /**
     * Both constructors inflate the same layout into this frame before touching the child views,
     * so the delegated lookups have views to find, then set the flipper to fade between its
     * children.
     */
    constructor(context: Context) : super(context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { onFollowClicked(it) }
        followingButton.setOnClickListener { onFollowingClicked(it) }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.fade_out)
    }

    /**
     * Same setup as the one-argument constructor, used when inflating from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { onFollowClicked(it) }
        followingButton.setOnClickListener { onFollowingClicked(it) }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.fade_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.context, R.anim.fade_out)
    }

    /**
     * The external click listener runs after setFollowing, even when setFollowing returned early
     * or only opened a dialog.
     */
    private fun onFollowClicked(view: View) {
        setFollowing(true)
        clickListener?.onClick(this)
    }

    private fun onFollowingClicked(view: View) {
        setFollowing(false)
        clickListener?.onClick(this)
    }

    /**
     * Opens the sheet only for favoritable sections when the user has an account and the
     * non-dynamic favorites count is below the configured maximum; for example, with a maximum of
     * 10, nine favorites allow it and ten do not.
     */
    private fun tryShowPersonalizeSheet(section: Section) {
        if (section.isFavoritable
                && !FlipboardManager.instance.currentUser.isAccountMissing
                && Favorites.getNonDynamicFavoritesCount() < ConfigSettingsLoader.getConfig().maxFavoritesCount) {
            onShowPersonalizeSheet?.invoke()
            BoardCustomizePresenter.show(activityOf(), section, UsageEvent.MethodEventData.personalize, "follow_button") {
                FollowedTopicNavigator.openFollowedTopic(activityOf(), section, "follow_button", it)
            }
        }
    }

    /**
     * Branches are checked in order and only the first match runs. Apart from the callback branch,
     * none of them changes the flipper here.
     */
    private fun setFollowing(isFollowing: Boolean) {
        val section = this.section ?: return

        // An external handler replaces the default follow handling
        val onFollowButtonClicked = onFollowButtonClicked
        if (onFollowButtonClicked != null) {
            onFollowButtonClicked(section, isFollowing)
            // Updated directly because setSection, attach and the event subscription all skip the
            // display while a callback is set.
            followingButtonFlipper.following(isFollowing)
            return
        }

        // When the user may sync and an account is required, a follow opens the section's briefing
        // instead of following here.
        if (isFollowing && requireAccount && FlipboardManager.instance.currentUser.isSyncAllowed) {
            BriefingNavigator.openSection(
                activity = activityOf(),
                sectionLink = section.toValidSectionLink(),
                showDialog = false,
                navFrom = from,
                campaign = "briefing_plus_follow"
            )
        } else if (isFollowing && SignInManager.hasPendingAccountDetails() && requireAccount) {
            // After a completed sign-up or login the same request goes back through setFollowing,
            // so every branch check runs again with the new account state.
            AccountLoginActivity.startWithAction(activityOf(), from, SectionTarget(section.title.orEmpty())) { result ->
                if (result.isSignUpOrLoginCompleted) {
                    setFollowing(isFollowing)
                }
            }
        } else if (section.isLoginRequired && FlipboardManager.instance.currentUser.isAccountMissing) {
            // This check ignores isFollowing, so login-required sections need an account for both
            // follow and unfollow. Confirming starts login and retries on success.
            AlertDialogFragment().apply {
                setTitleId(R.string.login_alert_title)
                setMessageId(R.string.login_alert_follow_item_msg_format)
                setPositiveButtonId(R.string.ok_button)
                setNegativeButtonId(R.string.cancel_button)
                setListener(object : DialogCallback() {
                    override fun onPositive(dialog: DialogFragment) {
                        AccountLoginActivity.startWithAction(this@FollowButton.activityOf(), "follow_button", TopicNavTarget(section.title.orEmpty())) { result ->
                            if (result.isSignUpOrLoginCompleted) {
                                setFollowing(isFollowing)
                            }
                        }
                    }
                })
            }
                .show(activityOf().supportFragmentManager, "login")
        } else if (section.isUnfollowBlocked
                && FlipboardManager.instance.currentUser.sections.size <= 2) {
            // The request is refused for an unfollow-blocked section while the user has two or
            // fewer sections; for example, two sections show the error and three fall through.
            AppLogger.showErrorToast(activityOf(), R.string.unfollow_fail_error_title)
        } else if (isFollowing) {
            // The completion may open the personalize sheet, while the toast below is shown
            // straight away without waiting for the async follow.
            FlipboardManager.instance.currentUser.followSectionAsync(
                section, true, true, from, section.adMetricValues?.follow, ad, feedId
            ) {
                tryShowPersonalizeSheet(it)
            }

            AppLogger.showToast(
                context,
                StringFormatter.format(context.getString(R.string.section_subscribed_toast_message_format), section.title)
            )
        } else {
            // The section is added as hidden immediately, whatever the user later picks in the
            // unfollow dialog.
            showUnfollowDialog(this, section, from, ad)
            FlipboardManager.instance.currentUser.addHiddenSection(section)
        }
    }

    // Shows the "following" child when following, the "follow" child otherwise
    fun ViewFlipper.following(isFollowing: Boolean) {
        if (isFollowing && displayedChild != 1) {
            displayedChild = 1
        } else if (!isFollowing && displayedChild != 0) {
            displayedChild = 0
        }
    }

    fun setCentered(centered: Boolean) {
        // Centers the following button, or pins it to the end edge and centers it vertically. The
        // params are reassigned so the view lays out again with the new gravity.
        val params = followingButton.layoutParams as FrameLayout.LayoutParams
        params.gravity = if (centered) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
        followingButton.layoutParams = params
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val section = section
        // Initial sync from the section's own followed flag, skipped when an external callback
        // controls the display.
        if (section != null && onFollowButtonClicked == null) {
            followingButtonFlipper.following(section.isFollowed)
        }

        // Skipped in the layout editor. The current section is read when each event arrives, so a
        // setSection after attach is still matched by remote id.
        if (!isInEditMode) {
            UserSession.scopeEvents.events()
                    .filter { it is FollowingChangedEvent }
                    .map { it as FollowingChangedEvent }
                    .bindView(this)
                    .observeOnComputation()
                    .doOnNext { event ->
                        val changedSection = event.section
                        if (onFollowButtonClicked == null) {
                            val currentSection = this.section
                            if (currentSection != null && currentSection.matchesId(changedSection.remoteId)) {
                                followingButtonFlipper.following(changedSection.isFollowed)
                            }
                        }
                    }
                    .subscribe()
        }
    }

    /**
     * Stored for later follow requests only.
     */
    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    fun setInverted(isInverted: Boolean) {
        // Each branch sets all four properties, so switching back and forth leaves nothing from
        // the previous style.
        if (isInverted) {
            followButton.setBackgroundResource(R.drawable.paperbutton_round)
            followButton.setTextColor(context.getColorCompat(R.color.text_black))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following)
            followingButton.setDefaultColorResource(R.color.separator_inverted)
        } else {
            followButton.setBackgroundResource(R.drawable.follow_button)
            followButton.setTextColor(context.getColorCompat(R.color.text_white))
            followingButton.setBackgroundResource(R.drawable.paperbutton_following_dark)
            followingButton.setDefaultColorResource(R.color.grey_text_attribution)
        }
    }

    /**
     * Stores the listener without calling super, so it is fired from the inner buttons' taps
     * rather than from a click on the frame.
     */
    override fun setOnClickListener(listener: View.OnClickListener?) {
        this.clickListener = listener
    }

    /**
     * Passing null restores the default flow. A callback set after setSection does not undo a
     * display that setSection already synced.
     */
    fun setOnFollowButtonClicked(onFollowButtonClicked: ((Section, Boolean) -> Unit)?) {
        this.onFollowButtonClicked = onFollowButtonClicked
    }

    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount

        // The fixed width applies whenever the user has no account, whatever the requireAccount
        // value; otherwise the button wraps its content.
        followButton.layoutParams.width = if (FlipboardManager.instance.currentUser.isAccountMissing) {
            resources.getDimensionPixelOffset(R.dimen.search_lock_follow_button_size)
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }

        // Only an account-less user with requireAccount gets the icon and view label. The icon is
        // drawn at 65% of its intrinsic size, so 40 by 40 becomes 26 by 26.
        if (FlipboardManager.instance.currentUser.isAccountMissing && requireAccount) {
            val icon = activityOf().getDrawableCompat(R.drawable.flipboard_status_bar)
            icon.colorFilter = colorFilterForResource(context, R.color.white)
            icon.setBounds(0, 0, (icon.intrinsicWidth * 0.65).toInt(), (icon.intrinsicHeight * 0.65).toInt())
            followButton.setCompoundDrawables(icon, null, null, null)
            followButton.setText(R.string.view)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(R.string.social_button_follow)

        }
    }

    fun setSection(section: Section) {
        // Stored before syncing so that later taps and events use it; the display is synced only
        // when no external callback is set.
        this.section = section
        if (onFollowButtonClicked == null) {
            val isFollowing = section.isFollowed
            followingButtonFlipper.following(isFollowing)
        }
    }

    companion object {
        /**
         * The unfollow and its success toast run only on the positive button, so cancelling sends
         * no unfollow request.
         */
        private fun showUnfollowDialog(view: View, section: Section, usageEventValue: String, ad: Ad?) {
            val activity = view.activityOf()
            AlertDialogFragment().apply {
                setTitleId(R.string.remove_subscription_alert_title)
                setMessage(activity.getString(R.string.remove_subscription_alert_message, section.title))
                setPositiveButtonId(R.string.unfollow_button)
                setNegativeButtonId(R.string.cancel_button)
                setListener(object : DialogCallback() {
                    override fun onPositive(dialog: DialogFragment) {
                        FlipboardManager.instance.currentUser.unfollowSectionSimple(
                            section, true, usageEventValue, section.adMetricValues?.unfollow, ad
                        )
                        AppLogger.showToast(activity, R.string.unfollow_success_title)
                    }
                })
            }
                .show(activity, "unfollow_confirmation")
        }
    }
}
