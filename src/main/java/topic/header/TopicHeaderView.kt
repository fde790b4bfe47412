/*
 * Builds the header shown above a topic section. It inflates a fixed layout, shows the title and a
 * live follower count, and decides which of the follow, personalize and invite buttons appear.
 * Until setItem binds a section, currentSection is null and following-change events are ignored.
 * updateButtonVisibility holds the visibility rules and runs both from setItem and whenever the
 * event bus reports a following change for the bound remote id. The invite path shows a loading
 * dialog, builds a link intent on the IO dispatcher, then starts it and dismisses the dialog on
 * the main thread.
 */
package topic.header

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.boards.FollowedTopicNavigator
import items.FollowParams
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.AttributionTextFormatter
import flipboard.gui.section.FastSectionSwitcher
import flipboard.service.Account
import flipboard.service.ConfigSettingsLoader
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.SocialService
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.space.TopicSpaceView
import flipboard.toolbox.usage.UsageEvent
import ads.RemoteIdUtil
import ads.formatTopicHeader
import ads.getActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import settings.FeatureFlagsSettingsFragment
import util.VersionUtils
import app.util2.observeOnComputation
import app.util2.setTextOrHide

class TopicHeaderView(context: Context) : ConstraintLayout(context) {
    /**
     * The section the header currently shows, which is the override when one was given; the event
     * subscription compares against its remote id.
     */
    private var currentSection: Section? = null
    private val tagView: TextView
    private val followerCountView: TextView
    private val followButton: FollowButton
    private val personalizeButton: View
    private val inviteButton: View
    private val overflowButton: View
    private val subsectionsBar: TopicSpaceSubsectionsBar

    init {
        LayoutInflater.from(context).inflate(R.layout.section_header_topic, this)
        // Each lookup uses !!, so a layout missing any of these ids fails while the view is being
        // constructed.
        findViewById<View>(R.id.topic_header_back_button)!!.setOnClickListener { handleBackPressed(it) }

        tagView = findViewById(R.id.topic_header_tag)!!
        followerCountView = findViewById(R.id.topic_header_follower_count)!!
        followButton = findViewById(R.id.topic_header_follow_button)!!
        personalizeButton = findViewById(R.id.topic_header_personalize_button)!!
        inviteButton = findViewById(R.id.topic_header_invite_button)!!
        overflowButton = findViewById(R.id.topic_header_overflow_button)!!
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)!!

        // Only FollowingChangedEvent instances pass the filter, so the cast in map cannot fail.
        SocialService.eventBus.events()
            .filter { it is FollowingChangedEvent }
            .map { it as FollowingChangedEvent }
            .bindView(this)
            .observeOnComputation()
            .doOnNext {
                // Matching is by remote id rather than by object identity, and the event's own
                // section is passed on, so its fresher follow state drives the buttons.
                if (currentSection?.remoteId == it.section.remoteId) {
                    updateButtonVisibility(it.section)
                }
            }
            .subscribe(LoggingDisposableObserver())
    }

    private fun handleBackPressed(view: View) {
        getActivity().onBackPressed()
    }

    fun setItem(section: Section, sectionOverride: Section?, navFrom: String, sectionLinks: List<ValidSectionLink>?, subsectionState: TopicSpaceView.SavedState?, onSubsectionSelected: ((item: ValidSectionLink?) -> Unit)?) {
        // The override wins for the title, the follower count, personalize and the visibility
        // rules. Invite, the overflow switcher and the subsections bar still receive the base
        // section.
        val sectionForHeader = if (sectionOverride != null) sectionOverride else section
        currentSection = sectionForHeader

        tagView.text = sectionForHeader.title?.formatTopicHeader()
        // A fresh observation starts on every setItem call. A null metric value maps to an empty
        // string before it reaches setTextOrHide.
        sectionForHeader.observeMetric("follower")
            .map { it.value?.let { metric -> AttributionTextFormatter.formatFollowerCount(context, metric) } ?: "" }
            .bindView(this)
            .observeOnComputation()
            .subscribe { followerCountView.setTextOrHide(it) }

        followButton.from = navFrom
        personalizeButton.setOnClickListener { onPersonalizeClick(sectionForHeader, it) }
        inviteButton.setOnClickListener { onInviteClick(section, it) }

        updateButtonVisibility(sectionForHeader)

        overflowButton.setOnClickListener {
            FastSectionSwitcher(getActivity(), section, sectionOverride, sectionLinks, onSubsectionSelected).show()
        }

        // The bar is shown only when both the links and the callback are present; if either is
        // null, it is hidden.
        if (sectionLinks != null && onSubsectionSelected != null) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.setSubsections(sectionLinks, section.remoteId, subsectionState, { onSubsectionSelected(it) })
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
    }

    private fun onPersonalizeClick(sectionForHeader: Section, view: View) {
        BoardCustomizePresenter.show(
            getActivity(), sectionForHeader, UsageEvent.MethodEventData.personalize, "layout_nav_bar"
        ) { FollowedTopicNavigator.openFollowedTopic(getActivity(), sectionForHeader, "layout_nav_bar", it) }
    }

    private fun onInviteClick(section: Section, view: View) {
        val account = FlipboardManager.instance.currentUser.findAccountByService("flipboard")
        val sectionName = section.title
        // If the user has no account for that service or the section has no title, nothing happens
        // and no dialog is shown.
        if (account != null && sectionName != null) {
            DialogHelper.showLoadingDialog(getActivity())
            GlobalScope.launch(Dispatchers.IO) {
                openProfile(section, sectionName, account)
            }
        }
    }

    // Builds the invite link intent, then starts it on the main thread and hides the loading dialog.
    private suspend fun openProfile(section: Section, sectionName: String, account: Account) {
        val currentUser = FlipboardManager.instance.currentUser
        // The third FollowParams value falls back in order: the profile section's remote id, then
        // userService.service, then account.service. The !! throws if all three are null.
        FlipboardManager.instance.createBranchIntent(
            context,
            FollowParams(
                RemoteIdUtil.getAuthStrippedRemoteId(section.remoteId),
                sectionName,
                (account.userService?.getProfileSection()?.remoteid ?: account.userService?.service ?: account.service)!!,
                currentUser.uid,
                account.name,
                account.email,
                section.meta.sourceURL
            )
        )?.collect { intent ->
            withContext(Dispatchers.Main) {
                // Starting an activity and touching dialogs must happen on the main thread, hence
                // the withContext switch around each emitted intent.
                context.startActivity(intent)
                DialogHelper.dismissDialogSafely(getActivity(), "loading")
            }
        }
    }

    private fun updateButtonVisibility(section: Section) {
        val currentUser = FlipboardManager.instance.currentUser
        val shouldShowFollowButton = section.canBeFollowedBy(currentUser) && !currentUser.isReadOnly()
        // && binds tighter than ||, so personalize shows in either of two cases. The first is a
        // section that is followable and has topic tuning available. The second is a user magazine
        // while the feature flag is on, even if that magazine cannot be followed.
        personalizeButton.visibility = if (shouldShowFollowButton && section.isTopicTuningAvailable() && !currentUser.isReadOnly() || section.isUserMagazine && FeatureFlagsSettingsFragment.isEnabled()) View.VISIBLE else View.GONE
        val showBranchInvite = VersionUtils.isAtLeast("4.3.24", ConfigSettingsLoader.getConfig().enableBranchSdkMinAppVersion)
        // This reads personalizeButton's visibility, so it must stay after the line above; invite
        // can never appear without personalize.
        inviteButton.visibility = if (personalizeButton.visibility == View.VISIBLE && !FlipboardManager.instance.isBoxerApp && showBranchInvite && (section.isTopic || section.isTopicSubsection)) View.VISIBLE else View.GONE
        // Follow and invite never show together. For example, a followable topic with tuning and
        // the invite config met shows invite and hides follow.
        followButton.visibility = if (shouldShowFollowButton && inviteButton.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        if (followButton.visibility == View.VISIBLE) {
            // Prefers the user's own stored copy of the section, if found, so the button reflects
            // that copy's follow state.
            val sectionForFollow = currentUser.findSection(section.remoteId) ?: section
            followButton.setSection(sectionForFollow)
            followButton.setFeedId(sectionForFollow.remoteId)
        }
    }
}
