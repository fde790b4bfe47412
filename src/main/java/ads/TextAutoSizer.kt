package ads

import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import kotlin.math.ceil

object TextAutoSizer {
    /** A clickable link span whose color can be changed after it is set on text. */
    open class LinkSpan(@ColorInt private var color: Int, private val onClick: (View) -> Unit) : ClickableSpan() {
        fun setColor(@ColorInt color: Int) {
            this.color = color
        }

        override fun onClick(widget: View) = onClick.invoke(widget)

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }

    /** The width [text] takes in [textView]'s paint. */
    @JvmStatic
    fun measureWidth(textView: TextView, text: CharSequence): Int =
        ceil(textView.paint.measureText(text, 0, text.length)).toInt()

    /**
     * Shrinks [textView]'s text size in steps of one dp until its current text fits the view's
     * width inside its padding, but not below 12sp (the platform's default smallest autosize).
     */
    @JvmStatic
    fun autoSize(textView: TextView) {
        val width = textView.width - textView.paddingLeft - textView.paddingRight
        if (width <= 0) return
        val metrics = textView.resources.displayMetrics
        val minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, metrics).toInt()
        autoSize(textView, textView.text, width, minTextSize, metrics.density)
    }

    /**
     * Shrinks [textView]'s text size in steps of one dp (given by [density]) until [text] fits in
     * [maxWidth], but not below [minTextSize] pixels.
     */
    @JvmStatic
    fun autoSize(textView: TextView, text: CharSequence, maxWidth: Int, minTextSize: Int, density: Float) {
        var size = textView.textSize
        while (size - density >= minTextSize && measureWidth(textView, text) > maxWidth) {
            size -= density
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }

    /**
     * Whether [numChars] characters of text, [textSize] pixels high with glyphs [heightToWidth]
     * times as high as wide, fit in [maxLines] lines of [width] x [height] pixels.
     */
    @JvmStatic
    fun fitsText(heightToWidth: Double, width: Int, height: Int, numChars: Int, maxLines: Int, textSize: Int, lineSpacing: Float): Boolean {
        val charsPerLine = (width / (textSize / heightToWidth)).toInt()
        if (charsPerLine <= 0) return false
        val lines = ceil(numChars.toDouble() / charsPerLine).toInt()
        return lines <= maxLines && lines * (textSize + lineSpacing) <= height
    }

    /** Appends [text] to [builder] with [span] over it; returns the builder. */
    @JvmStatic
    fun appendClickableSpan(builder: SpannableStringBuilder, text: CharSequence, span: ClickableSpan): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /** Appends [text] to [builder] drawn in [typeface]; returns the builder. */
    @JvmStatic
    fun appendTypefaceSpan(builder: SpannableStringBuilder, text: CharSequence, typeface: Typeface): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(TypefaceSpan(typeface), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /**
     * [text] with each section link that has a range [start, length] inside it made a link in
     * [linkColor] that opens the linked section (a profile, topic or magazine), logged with
     * [navFrom]; [parentSection] and [ad] are those of the item the text belongs to.
     */
    @JvmStatic
    fun formatSectionLinks(
        text: String?,
        sectionLinks: List<FeedSectionLink>?,
        parentSection: Section?,
        ad: Ad?,
        navFrom: String,
        @ColorInt linkColor: Int,
        typeface: Typeface?,
    ): CharSequence {
        val builder = SpannableStringBuilder(text ?: "")
        sectionLinks?.forEach { link ->
            val range = link.range ?: return@forEach
            if (range.size < 2) return@forEach
            val start = range[0]
            val end = start + range[1]
            if (start < 0 || end <= start || end > builder.length) return@forEach
            builder.setSpan(LinkSpan(linkColor) { view ->
                SectionLinkHandler.fromLink(link, ad, parentSection).open(view.context, navFrom)
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (typeface != null) {
                builder.setSpan(TypefaceSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }

    /** [formatSectionLinks] as the attribution views call it: with [bold], the links are in bold. */
    @JvmStatic
    fun buildLinkedText(
        text: String?,
        sectionLinks: List<FeedSectionLink>?,
        parentSection: Section?,
        ad: Ad?,
        navFrom: String,
        @ColorInt linkColor: Int,
        bold: Boolean,
        typeface: Typeface?,
    ): CharSequence = formatSectionLinks(text, sectionLinks, parentSection, ad, navFrom, linkColor, if (bold) Typeface.DEFAULT_BOLD else typeface)

    /** Lets taps on the clickable spans of [textView]'s text reach them. */
    @JvmStatic
    fun makeLinksClickable(textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
