/*
 * Shows a first-launch screen that suggests following one topic, using a person's name, avatar and
 * topic taken from branch properties. In onCreate the activity binds its views, asks
 * RecommendedFollowViewModel for an EmbeddedItem, and fills in the name, proposition text and
 * avatar. If no item is available it reports the error and finishes with a cancelled result.
 * Follow adds the item's topic to FirstLaunchManager.topicInfos, and Skip removes it. Both then
 * hand over to FirstLaunchManager.showLogin and log an exit event.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import app.onboarding.FirstLaunchManager
import ads.CrashReporter
import flipboard.core.R
import flipboard.gui.getContextDimen
import flipboard.gui.section.AvatarDrawableFactory
import flipboard.model.TopicInfo
import flipboard.util.ImageManager
import embedded.EmbeddedItem

class RecommendedFollowActivity : RecommendedFollowActivityBase() {
    private val viewModel by viewModels<RecommendedFollowViewModel>()
    /**
     * Avatar size in pixels, taken from a dimension resource; it sizes the initials drawable when
     * there is no image URL.
     */
    private val avatarSize by getContextDimen(R.dimen.profile_avatar_size)
    lateinit var loadingView: View
    lateinit var userTitleView: TextView
    lateinit var followPropositionView: TextView
    lateinit var skipButton: View
    lateinit var followButton: View
    lateinit var avatarView: ImageView
    override fun getScreenName() = "recommended_follow_on_first_launch_activity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.recommended_follow_activity)
        // The non-null assertions and casts throw at once if the layout lacks one of these ids or
        // has the wrong view type.
        loadingView = findViewById<View>(R.id.recommended_follow_activity_is_loading_view)!!
        userTitleView = findViewById<View>(R.id.recommended_follow_activity_name_view) as TextView
        avatarView = findViewById<View>(R.id.recommended_follow_activity_avatar_view) as ImageView
        followPropositionView = findViewById<View>(R.id.recommended_follow_activity_proposition_view) as TextView
        skipButton = findViewById<View>(R.id.recommended_follow_activity_skip_view)!!
        followButton = findViewById<View>(R.id.recommended_follow_activity_follow_button)!!
        // Everything below needs this item, so it has to be fetched before any binding or listener
        // setup.
        val branchObject = viewModel.fetchBranchProperties(this)
        // Returning early leaves the buttons without listeners and logs no enter event, because
        // the activity finishes anyway.
        if (branchObject == null) {
            handleBranchFailure(IllegalStateException("No branch properties given to open recommended follow activity"))
            return
        }
        bindBranchProperties(branchObject)

        // Each listener captures this same branchObject, so both clicks act on the topic that was
        // shown.
        followButton.setOnClickListener { onFollowClicked(this, branchObject, it) }
        skipButton.setOnClickListener { onSkipClicked(this, branchObject, it) }
        viewModel.logEnterEvent()
    }

    private fun bindBranchProperties(branchObject: EmbeddedItem) {
        loadingView.visibility = View.GONE
        skipButton.visibility = View.VISIBLE
        followButton.visibility = View.VISIBLE

        // The first space-separated word becomes the first name: "A B" gives "A". An empty name
        // gives "", because split still returns one empty element.
        val userFirstName = branchObject.userName.split(" ").first()
        userTitleView.text = branchObject.userName
        followPropositionView.text = getString(R.string.recommended_follow_proposition).format(
                userFirstName,
                branchObject.topicTitle
        )
        // Without an image URL the avatar is drawn from the first name at avatarSize. Otherwise
        // the URL is loaded asynchronously into avatarView.
        branchObject.imageUrl.let { imageUrl ->
            if (imageUrl == null) {
                val initialsAvatar = AvatarDrawableFactory.createAvatarDrawable(this, userFirstName, avatarSize)
                avatarView.setImageDrawable(initialsAvatar)
            } else {
                ImageManager.createRequestBuilder(this).withUrl(branchObject.imageUrl).intoImageView(avatarView)
            }
        }
    }

    /**
     * Reports the failure and finishes the activity with a cancelled result flagged as a branch failure.
     */
    private fun handleBranchFailure(e: Throwable) {
        CrashReporter.reportNonFatal(e)
        e.printStackTrace()

        // The extra lets the calling activity tell a branch failure apart from an ordinary cancel.
        val resultBundle = Intent().apply {
            putExtra("branch_failure", true)
        }
        setResult(RESULT_CANCELED, resultBundle)
        finish()
    }

    companion object {
        fun launch(activity: FlipboardActivity) {
            val intent = Intent(activity, RecommendedFollowActivity::class.java)
            activity.startActivity(intent)
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onFollowClicked(activity: RecommendedFollowActivity, remoteObject: EmbeddedItem, view: View) {
            // Sets result code 2 before the login flow starts, so the caller sees this code once
            // the activity returns.
            activity.setResult(2)
            with(FirstLaunchManager) {
                // Appends a followed TopicInfo for the item's topic id to the shared first-launch
                // topic list. The list is then written back.
                val personalizationTopics = this.topicInfos.let { topics ->
                    topics.plus(TopicInfo(remoteObject.topicRemoteId, null, true))
                }
                this.topicInfos = personalizationTopics
                showLogin(activity, activity.getScreenName())
                activity.viewModel.logExitEvent(true)
            }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onSkipClicked(activity: RecommendedFollowActivity, remoteObject: EmbeddedItem, view: View) {
            with(FirstLaunchManager) {
                // Removes every entry whose remoteid matches the item's topic id, and writes the
                // shorter list back.
                val personalizationTopics = this.topicInfos.filterNot {
                    it.remoteid == remoteObject.topicRemoteId
                }
                this.topicInfos = personalizationTopics
            }
            // Skip sets no result code here, unlike follow.
            FirstLaunchManager.showLogin(activity, activity.getScreenName())
            activity.viewModel.logExitEvent(false)
        }
    }
}
