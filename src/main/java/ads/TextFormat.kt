/*
 * Extension helpers that turn feed data into display text: bylines, attribution domains, compact
 * counts and topic titles, as Android spans or as a Compose AnnotatedString. applyLinkSpans is the
 * shared step. buildMagazineByline, formatSummary and formatSectionLinks all route through it to
 * add section-link and URL spans.
 */
package ads

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import app.key.ImageKey
import app.ui.textview.FontFamilies
import app.util2.StringFormatter
import app.util2.nullIfBlank
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.math.ln
import kotlin.math.pow

/**
 * Splits only on single spaces, so a tab or newline at a word's edge is trimmed away, while runs
 * of spaces survive. For example, "a \tb" becomes "a b".
 */
fun CharSequence.trimWords() = split(" ").joinToString(" ") { it.trim() }
fun FeedItem.buildMagazineByline(
    context: Context,
    color: Int,
    typeface: Typeface? = null,
    onLinkClick: ((ValidSectionLink) -> Unit)? = null
): CharSequence? {
    // The link title is preferred over the display name; if both are blank the result is null.
    return (authorSectionLink?.title ?: authorDisplayName)?.nullIfBlank()?.let {
        StringFormatter.format(context.getString(R.string.toc_magazine_byline), it)?.applyLinkSpans(
            sectionLinks?.mapNotNull(FeedSectionLink::toValidSectionLink),
            color,
            typeface,
            onLinkClick = onLinkClick
        )
    }
}

fun String.getImageAttributionDomain(): String? {
    // Reduces the URL to its registrable domain, for example "img.cdn.example.com" to
    // "example.com". It returns null for unparseable URLs and for blacklisted domains.
    return this.toHttpUrlOrNull()?.topPrivateDomain()?.let {
        if (ConfigSettingsLoader.getConfig().imageAttributionDomainBlacklist.contains(it)) null else it
    }
}

fun CharSequence.findFirstUrl(): String? {
    val matcher = Patterns.WEB_URL.matcher(this)
    return if (matcher.find()) {
        // group() is non-null after a successful find; the `!!` relies on that.
        matcher.group()!!.takeIf(String::isNotBlank)
    } else {
        null
    }
}

fun FeedItem.getAuthorLabel(context: Context): String? {
    val src = authorSectionLink?.title ?: sourceDomain
    val ad = authorDisplayName
    return SectionTextFormatter.formatAttribution(context, src, ad)
}

fun CharSequence.insertHashBefore(substring: String): CharSequence {
    // The substring must occur in the text: an index of -1 would make insert throw. The result is
    // a plain String, so any spans are dropped.
    val index = indexOf(substring)
    val sb = StringBuilder(this)
    sb.insert(index, '#')
    return sb.toString()
}

fun TextView.replaceCharWithDrawable(
    stringWithDrawable: CharSequence,
    drawableToShow: Drawable,
    c: Char
) {
    drawableToShow.setBounds(
        0, 0,
        drawableToShow.intrinsicWidth,
        drawableToShow.intrinsicHeight
    )
    val imageSpan = ImageSpan(drawableToShow)
    val spannable = SpannableString(stringWithDrawable)
    // Only the first occurrence is used. A match in the last position is left as text, because the
    // check requires index < length - 1.
    val indexOfHash = stringWithDrawable.indexOf(c)
    if (indexOfHash > -1 && indexOfHash < stringWithDrawable.length - 1) {
        spannable.setSpan(
            imageSpan,
            indexOfHash,
            indexOfHash + 1,
            0
        )
    }
    text = spannable
}

fun List<ImageKey>.buildAuthorsByline(context: Context): CharSequence? {
    // The names are the ImageKey url values.
    val names = this.map { it.url }
    return when (names.size) {
        0 -> null
        1 -> StringFormatter.format(context.getString(R.string.toc_magazine_byline), names[0])
        2 -> StringFormatter.format(
            context.getString(R.string.section_cover_by_xx_and_x_format),
            names[0], names[1]
        )
        else -> {
            // For example, three keys give otherCount 2, so the "and n others" format is used with
            // the first name and 2.
            val otherCount = this.size - 1
            val string =
                if (otherCount == 1)
                    R.string.section_cover_by_x_and_n_other_person_format
                else
                    R.string.section_cover_by_xx_and_n_others_format
            StringFormatter.format(context.getString(string), names[0], otherCount)
        }
    }
}

fun Int.formatCompactCount(): String {
    return if (this < 1000) {
        toString()
    } else {
        // The exponent picks the suffix. For example, 1500 gives exp 1 and r 1.5, which formats as
        // "1.5k". 2000 gives "2k". 999,999 gives r 999.999, which has zero decimals and rounds to
        // "1000k".
        val exp = (ln(toDouble()) / ln(1000.0)).toInt()
        val r = toDouble() / 1000.0.pow(exp.toDouble())
        // One decimal is shown only when r is below 100 and its rounded tenths digit is nonzero.
        val decimals = if (!(r >= 100.0) && Math.rint(10.0 * r) % 10 != 0.0) 1 else 0
        // String.format without a Locale uses the default locale, so the decimal separator can
        // vary.
        String.format("%.${decimals}f%c", r, "kMGTPE"[exp - 1])
    }
}

fun CharSequence.formatTopicHeader(): CharSequence {
    val spannable = SpannableStringBuilder()
    val alphaSpan = AlphaTextStyle(0.5f)

    val hashTagStart = spannable.length
    val hashTag = FlipboardManager.instance.fontLight
    // The start is read before append runs inside the argument list, so the span covers exactly "#
    // " in the light font.
    spannable.setSpan(
        TypefaceSpan(hashTag),
        spannable.length,
        spannable.append("# ").length,
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
    )
    // Dims the "# " prefix to half alpha; the appended text itself gets no span.
    spannable.setSpan(alphaSpan, hashTagStart, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    spannable.append(this)
    return SpannedString(spannable)
}

fun String.toFormattedTopicTitle(titleTextColor: Long): AnnotatedString {
    val hashedTitle = "# ${uppercase()}"
    // Half-transparent title color for the leading "#"
    val hashTagColor = Color(titleTextColor.toULong()).copy(alpha = 0.5f)
    val fontFamily = FontFamilies.defaultFamily
    val fontWeight = FontWeight.Light
    val hashTagStyle = SpanStyle(color = hashTagColor, fontWeight = fontWeight, fontFamily = fontFamily)
    // The style covers index 0 only, the "#", and not the space after it.
    val hashTagSpan = AnnotatedString.Range(hashTagStyle, 0, 1)
    val spanStyles = listOf(hashTagSpan)
    return AnnotatedString(hashedTitle, spanStyles)
}

/**
 * Same construction as formatTopicHeader, but with no space after "#", the black font and full
 * alpha.
 */
fun CharSequence.formatTopicLabel(): CharSequence {
    val spannable = SpannableStringBuilder()
    val alphaSpan = AlphaTextStyle(1.0f)

    val hashTagStart = spannable.length
    val hashTag = FlipboardManager.instance.fontBlack
    spannable.setSpan(
        TypefaceSpan(hashTag),
        spannable.length,
        spannable.append("#").length,
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
    )
    spannable.setSpan(alphaSpan, hashTagStart, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    spannable.append(this)
    return SpannedString(spannable)
}

/** A summary with its section links ([links]) in [linkColor] and [typeface]. */
fun formatSummary(text: CharSequence, links: List<ValidSectionLink>?, linkColor: Int, typeface: Typeface?): CharSequence =
    text.applyLinkSpans(links, linkColor, typeface)

fun CharSequence.applyLinkSpans(
    links: List<ValidSectionLink>?,
    color: Int,
    typeface: Typeface? = null,
    skipFilter: Boolean = false,
    excludeHandle: String? = null,
    onLinkClick: ((ValidSectionLink) -> Unit)? = null
): CharSequence {
    val s = SpannableString.valueOf(this)

    (if (!skipFilter) {
        // Unless skipFilter is set, only textLink and author links are kept, minus any whose
        // handle equals excludeHandle. With skipFilter, every link passes.
        links?.filter {
            it.type == "textLink" || it.type == "author"
        }?.filter {
            it.handle != excludeHandle
        }
    } else {
        links
    })?.forEach {
        // The title is preferred over the text; a link with neither is skipped.
        val textAttr = (it.title?.nullIfBlank() ?: it.text?.nullIfBlank()) ?: return@forEach
        // An explicit range[0] is the start offset. Otherwise the first case-insensitive match is
        // used, so a repeated word links only its first occurrence.
        val start = it.range?.getOrNull(0) ?: s.indexOf(textAttr, ignoreCase = true)
        if (start < 0 || start > s.lastIndex) return@forEach
        // range[1] is a length, not an end. For example, range [4, 6] spans offsets 4 to 10.
        val endIndex = (it.range?.getOrNull(1) ?: textAttr.length) + start
        if (start >= endIndex || endIndex > s.length) return@forEach
        // Without onLinkClick no clickable span is added, so section links get only the typeface
        // and not the color.
        if (onLinkClick != null) {
            s.setSpan(
                object : ClickableSpan() {
                    override fun onClick(v: View) {
                        onLinkClick(it)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = color
                    }
                },
                start,
                endIndex,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        if (typeface != null)
            s.setSpan(TypefaceSpan(typeface), start, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }

    // URLs are found in the whole text regardless of links and are colored through UrlSpan. A URL
    // inside a link text gets both spans.
    val matcher = Patterns.WEB_URL.matcher(s)
    while (matcher.find()) {
        val start = matcher.start()
        val end = matcher.end()
        s.setSpan(
            UrlSpan(matcher.group(), color),
            start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        if (typeface != null)
            s.setSpan(TypefaceSpan(typeface), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    return s
}

fun CharSequence.formatSectionLinks(
    list: List<FeedSectionLink>?,
    color: Int,
    typeface: Typeface?,
    skipFilter: Boolean,
    onLinkClick: ((ValidSectionLink) -> Unit)?
): CharSequence = this.applyLinkSpans(
    list?.mapNotNull(FeedSectionLink::toValidSectionLink),
    color,
    typeface,
    skipFilter,
    onLinkClick = onLinkClick
)

/**
 * For example, " a \n  b " becomes "a b".
 */
fun String.collapseWhitespace(): String = this.replace("\\s+".toRegex(), " ").trim()
