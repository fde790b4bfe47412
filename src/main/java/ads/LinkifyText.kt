package ads

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt
import com.flipboard.data.models.ValidSectionLink

/**
 * Makes the parts of this text that the section links name clickable, in linkColor (and typeface,
 * when given). A link covers its range (start, length) when it has one that fits the text, else the
 * first place its text or title occurs; a link found nowhere is left out. A click hands the link to
 * clickListener.
 */
fun CharSequence.linkifyText(
    sectionLinks: List<ValidSectionLink>?,
    @ColorInt linkColor: Int,
    typeface: Typeface?,
    underline: Boolean,
    clickListener: (ValidSectionLink) -> Unit,
): CharSequence {
    if (sectionLinks.isNullOrEmpty()) return this
    val text = SpannableStringBuilder(this)
    for (link in sectionLinks) {
        val range = link.range
        var start = -1
        var end = -1
        if (range != null && range.size >= 2 && range[0] >= 0 && range[1] > 0 && range[0] + range[1] <= text.length) {
            start = range[0]
            end = range[0] + range[1]
        } else {
            val name = link.text ?: link.title
            if (!name.isNullOrEmpty()) {
                start = text.indexOf(name)
                end = start + name.length
            }
        }
        if (start < 0) continue
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = clickListener(link)

            override fun updateDrawState(ds: TextPaint) {
                ds.color = linkColor
                ds.isUnderlineText = underline
                if (typeface != null) ds.typeface = typeface
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return text
}

/**
 * [linkifyText] as captions call it: the section links in [linkColor], and the rest of the text in
 * [textColor] when one is given; a click hands the link to [clickListener].
 */
fun CharSequence.linkifySectionLinks(
    sectionLinks: List<ValidSectionLink>?,
    @ColorInt linkColor: Int,
    textColor: Int? = null,
    clickListener: (ValidSectionLink) -> Unit,
): CharSequence {
    val text = SpannableStringBuilder(this)
    if (textColor != null) text.setSpan(android.text.style.ForegroundColorSpan(textColor), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    return text.linkifyText(sectionLinks, linkColor, null, false, clickListener)
}
