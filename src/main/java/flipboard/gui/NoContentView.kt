/*
 * Fills an empty feed with a placeholder whose text, subtitle, button and busy indicator depend on
 * connectivity, the loading flag and the kind of section. setLoading picks exactly one branch.
 * Each button leads to an action: finding people to follow, the mute screen (which refreshes the
 * section when it returns), or opening the magazine. As a FeedItemView it carries no item and
 * ignores binding and scroll offsets. section must be assigned before any call that reaches the
 * section checks.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ads.findActivity
import ads.IntentFactory.openFindFriends as openFindPeople
import app.boards.logMagazineView
import app.boards.openSmartMagazine
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.core.R
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.removeFromPromptList
import flipboard.model.FeedItem
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section

class NoContentView : LinearLayout, FeedItemView {
    /**
     * Read by setLoading and by every button action; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var section: Section

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Children are looked up on every call, and the !! calls throw if the layout lacks any of
     * them. Being offline wins over the loading flag, and loading wins over the section checks.
     * Each branch sets only some views, so any view it leaves alone keeps the visibility and text
     * from the previous call.
     */
    fun setLoading(loading: Boolean) {
        val noContentTextView = findViewById<TextView>(R.id.no_content_text)!!
        val noContentSubtitleTextView = findViewById<TextView>(R.id.no_content_subtitle)!!
        val busyIndicator = findViewById<View>(R.id.no_content_busy)!!
        val noContentButton = findViewById<FLButton>(R.id.no_content_button)!!
        // The offline branch changes only the title and the busy indicator; the subtitle and
        // button keep their earlier state.
        if (!FlipboardManager.instance.networkManager.isOnline) {
            noContentTextView.setText(R.string.network_not_available)
            busyIndicator.visibility = View.GONE
        } else if (loading) {
            noContentTextView.setText(R.string.loading)
            noContentSubtitleTextView.visibility = View.GONE
            busyIndicator.visibility = View.VISIBLE
        } else {
            if (section.isSectionType("privateProfile")) {
                noContentTextView.setText(R.string.profile_view_user_has_private_profile)
                noContentButton.visibility = View.GONE
                busyIndicator.visibility = View.GONE
            } else if (section.isSectionType("sharedWithYou")) {
                noContentTextView.setText(R.string.no_shared_articles_title)
                noContentButton.visibility = View.GONE
                busyIndicator.visibility = View.GONE
            } else if (section.isSectionType("flipsByFriends")) {
                noContentTextView.setText(R.string.flip_feed_empty_placeholder)
                noContentSubtitleTextView.visibility = View.GONE
                noContentButton.visibility = View.VISIBLE
                noContentButton.setText(R.string.find_people_to_follow_button)
                noContentButton.setOnClickListener { openFlipFeed(it) }
                busyIndicator.visibility = View.GONE
            } else if (section.isHiddenItemsSection()) {
                noContentTextView.setText(R.string.hidden_items_alert_title)
                noContentTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.no_content_title_text_size_small)
                )
                noContentSubtitleTextView.visibility = View.VISIBLE
                noContentSubtitleTextView.setText(R.string.hidden_items_message)
                noContentButton.visibility = View.VISIBLE
                noContentButton.setText(R.string.manage_muted_sources_button)
                noContentButton.setOnClickListener { onManageMutedClicked(it) }
                busyIndicator.visibility = View.GONE
            } else if (section.isMagazine && FlipboardManager.instance.currentUser.allMagazines
                    .any { m -> m.remoteid == section.remoteId }
            ) {
                noContentTextView.setText(R.string.magazine_empty_state_title)
                noContentTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.no_content_title_text_size_small)
                )
                noContentSubtitleTextView.visibility = View.VISIBLE
                noContentSubtitleTextView.setText(R.string.magazine_empty_state_description)
                noContentButton.visibility = View.VISIBLE
                noContentButton.setText(R.string.view)
                noContentButton.setOnClickListener { onViewMagazineClicked(it) }
                busyIndicator.visibility = View.GONE
            } else {
                // Falls back to the section's own message when it has one, otherwise to the
                // generic no-items text.
                val userMessage = section.getUserMessage()
                if (userMessage != null) {
                    noContentTextView.text = userMessage
                    noContentButton.visibility = View.GONE
                    noContentSubtitleTextView.visibility = View.GONE
                } else {
                    noContentTextView.setText(R.string.toc_no_items_error_msg)
                    noContentButton.visibility = View.GONE
                    noContentSubtitleTextView.visibility = View.GONE
                }
                busyIndicator.visibility = View.GONE
            }
        }
    }

    private fun openFlipFeed(view: View) {
        // Opens find-people for the current user's uid, with "flip_feed" as the source string.
        openFindPeople(
            this.context,
            FlipboardManager.instance.currentUser.uid,
            "flip_feed"
        )
    }

    /**
     * The context must be a FlipboardActivity, or the cast throws ClassCastException. The callback
     * passes the activity result on to onMuteResult.
     */
    private fun onManageMutedClicked(view: View) {
        (context as FlipboardActivity).startActivityWithCallback(
            Intent(context, MuteActivity::class.java),
            4354
        ) { requestCode: Int, resultCode: Int, intent: Intent? ->
            onMuteResult(
                requestCode,
                resultCode,
                intent
            )
        }
    }

    /**
     * Ignores the request and result codes, so every return from the mute screen refreshes the
     * section.
     */
    private fun onMuteResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        FeedRefresher.refresh(section, false, false)
    }

    /**
     * Opens the magazine, logs the view, then removes the section's remoteId from the prompt list.
     */
    private fun onViewMagazineClicked(view: View) {
        openSmartMagazine(findActivity(), section)
        logMagazineView(section)
        removeFromPromptList(section.remoteId)
    }

    /**
     * This view is not backed by a feed item, so there is nothing to return.
     */
    override fun getItem(): Nothing? {
        return null
    }

    override fun getView(): View {
        return this
    }

    /**
     * Always false, so offset changes are never consumed here.
     */
    override fun onOffsetChanged(offset: Int): Boolean {
        return false
    }

    override fun isInteractive(): Boolean {
        return false
    }

    /**
     * Content comes from setLoading, not from the bound item.
     */
    override fun bindItem(
        previousSection: Section?,
        section: Section,
        item: FeedItem
    ) {
        // Do nothing.
    }
}
