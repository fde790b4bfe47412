package flipboard.gui

import android.content.Context
import android.text.Editable
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import flipboard.model.MentionLink

/**
 * The field for a new comment. A mention added with [addMention] is kept as a span over its
 * "@name" text, so it moves with edits and goes away when its text is deleted.
 */
class MentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    private class MentionSpan(val userId: String?, val displayName: String?) : StyleSpan(android.graphics.Typeface.BOLD)

    /** Clears the text and its mentions. */
    fun reset() {
        setText("")
    }

    /** Adds "@[displayName] " at the cursor as a mention of [userId]. */
    fun addMention(userId: String?, displayName: String?) {
        val editable: Editable = text ?: return
        val label = "@" + (displayName ?: "")
        val start = selectionStart.coerceAtLeast(0)
        editable.insert(start, "$label ")
        editable.setSpan(MentionSpan(userId, displayName), start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** The mentions still in the text, with where they stand. */
    fun mentionLinks(): List<MentionLink> {
        val editable = text ?: return emptyList()
        return editable.getSpans(0, editable.length, MentionSpan::class.java)
                .filter { it.userId != null }
                .sortedBy { editable.getSpanStart(it) }
                .map { span ->
                    MentionLink().apply {
                        userid = span.userId
                        displayName = span.displayName
                        start = editable.getSpanStart(span)
                        end = editable.getSpanEnd(span)
                    }
                }
    }
}
