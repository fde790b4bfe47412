/*
 * Inflates the first-launch cover layout into this frame and exposes its continue button. The
 * title comes from an HTML string resource and is shown as plain text. The character range of the
 * first span in that HTML becomes the underline bounds on the title view.
 */
package flipboard.gui

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import flipboard.core.R

class FirstLaunchCoverView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val continueButton: IconButton by bindView(R.id.first_launch_get_started_button)

    init {
        inflate(context, R.layout.first_launch_cover_brand, this)

        val titleText: FLPartialUnderlineTextView = findViewById(R.id.first_launch_cover_title)!!
        val copyString = context.getString(R.string.first_launch_cover_title_discover_and_share)
        val fromHtml = Html.fromHtml(copyString)
        // Showing the plain string drops the markup, and the span offsets read below index into
        // this same parsed text, so they line up with what is displayed.
        titleText.text = fromHtml.toString()
        // Underline the text covered by the first span of the HTML copy
        val spans = fromHtml.getSpans(0, copyString.length, Any::class.java)
        if (spans.isNotEmpty()) {
            val start = fromHtml.getSpanStart(spans[0])
            val end = fromHtml.getSpanEnd(spans[0])
            // getSpanStart and getSpanEnd return -1 for a span not attached to the text, so only a
            // real range sets the bounds.
            if (start != -1 && end != -1) {
                titleText.underlineLowerBound = start
                titleText.underlineUpperBound = end
            }
        }
    }

}
