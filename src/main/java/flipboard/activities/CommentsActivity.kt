package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.util.IntentExtras
import commentary.CommentaryHandler
import flipboard.core.R
import flipboard.gui.CommentsView
import flipboard.gui.MentionEditText
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FollowManager
import flipboard.service.Section

/**
 * The legacy comments screen: the item's comment threads in a CommentsView, with the field for a
 * new comment or reply below them.
 */
class CommentsActivity : FlipboardActivity() {

    private val commentsView: CommentsView by bindView(R.id.comments_view)
    private val composeText: MentionEditText by bindView(R.id.comments_compose_text)
    private val sendButton: View by bindView(R.id.comments_compose_send)

    override fun getScreenName(): String = "comments"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the section and item there is nothing to show; the extras helpers report it.
        val section = IntentExtras.getSectionExtra(intent)
        val item = IntentExtras.getItemExtra(intent)
        if (section == null || item == null) {
            finish()
            return
        }
        setContentView(R.layout.comments_activity)
        val commentaryHandler = CommentaryHandler(this, item,
                composeText, sendButton) {
            // A posted comment reloads the threads and scrolls to it.
            commentsView.showComments(true, null)
        }
        // The item preview above the comments is left out when the screen opens from a Hydra magazine.
        val showPreview = !intent.getBooleanExtra(EXTRA_FROM_HYDRA_MAGAZINE, false)
        commentsView.bind(section, item, null, commentaryHandler, showPreview)
    }

    companion object {
        private const val EXTRA_FROM_HYDRA_MAGAZINE = "extra_from_hydra_magazine"

        fun createIntent(context: Context, section: Section, item: FeedItem, navFrom: String, isFromHydraMagazine: Boolean): Intent {
            val intent = Intent(context, CommentsActivity::class.java)
            // The section and item are registered, so the screen finds them also when the user does not follow the section.
            FollowManager.register(section, item)
            IntentExtras.putSectionExtra(intent, section)
            IntentExtras.putItemExtra(intent, item)
            IntentExtras.putNavFromExtra(intent, navFrom)
            intent.putExtra(EXTRA_FROM_HYDRA_MAGAZINE, isFromHydraMagazine)
            return intent
        }
    }
}
