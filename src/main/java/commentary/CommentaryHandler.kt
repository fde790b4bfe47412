package commentary

import android.view.View
import app.rx.LoggingDisposableObserver
import app.util2.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import messages.AppLogger

/**
 * The new-comment field of the legacy comments screen: what the next comment replies to, and
 * sending it. [onCommentPosted] runs on the main thread once the server took a comment.
 */
class CommentaryHandler(
        private val activity: FlipboardActivity,
        rootItem: FeedItem,
        val mentionEditText: MentionEditText,
        sendButton: View,
        private val onCommentPosted: () -> Unit,
) {
    /** The item the next comment goes on; the screen's item until a reply starts. */
    var item: FeedItem? = rootItem
        private set

    /** The comment the next comment answers, if any. */
    var replyingTo: Commentary? = null
        private set

    init {
        sendButton.setOnClickListener { send() }
    }

    /** Makes the next comment go on [replyItem], as an answer to [comment] when one is given. */
    fun startReply(replyItem: FeedItem, comment: Commentary?) {
        item = replyItem
        replyingTo = comment
        mentionEditText.hint = if (comment != null) {
            activity.getString(R.string.replying_to_format, comment.authorDisplayName)
        } else {
            activity.getString(R.string.add_a_comment)
        }
    }

    private fun send() {
        val target = item ?: return
        val oid = target.socialActivityId ?: return
        val text = mentionEditText.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) {
            return
        }
        FlipboardManager.instance.apiClient.api.comment(oid, text, mentionEditText.mentionLinks(), replyingTo?.id, false)
                .subscribeOnIo()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    mentionEditText.reset()
                    replyingTo = null
                    mentionEditText.hint = activity.getString(R.string.add_a_comment)
                    onCommentPosted()
                }
                .doOnError {
                    AppLogger.showToast(activity, activity.getString(R.string.social_error_short_title_format, activity.getString(R.string.reply_button)))
                }
                .subscribe(LoggingDisposableObserver())
    }
}
