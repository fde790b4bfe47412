/*
 * Stateless helpers that build display text from string resources: an item byline, a
 * publisher/author attribution line, a read-more line with the app title in bold, and a
 * time-of-day greeting followed by the current date.
 */
package ads

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import app.util2.nullIfBlank
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.service.FlipboardManager
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object SectionTextFormatter {

    fun formatByline(
        context: Context,
        sectionLink: ValidSectionLink?,
        publishDate: String?,
        readingTime: String?,
        linkColor: Int,
        bulletTypeface: Typeface?,
        hasService: Boolean,
        service: String?,
        onClickLink: (ValidSectionLink) -> Unit
    ): CharSequence {
        // With a service, every other argument is ignored and only the trimmed service string is
        // returned.
        if (hasService) {
            // A null service becomes an empty string before formatting.
            val text = context.getString(R.string.on_service, service.orEmpty(), context.getString(R.string.youtube))
            return text.trim()
        }

        // Null parts are dropped before joining: only "3h" gives "3h", while "3h" and "5 min" give
        // "3h" + separator + "5 min".
        val args = listOfNotNull(publishDate, readingTime)
        val separator = context.getString(R.string.dot_separator)
        val joined = args.joinToString(separator)
        return if (sectionLink == null) {
            joined
        } else {
            val links = listOf(sectionLink)
            // Link spans for the single section link are applied over the joined text; a click
            // calls onClickLink with that link.
            joined.applyLinkSpans(links, linkColor, bulletTypeface, onLinkClick = onClickLink)
        }
    }

    fun formatAttribution(context: Context, publisher: String?, author: String?): String? {
        // A set is used, so an author equal to the publisher appears only once, and blank values
        // are dropped.
        val parts = setOfNotNull(
            publisher?.nullIfBlank(),
            author?.nullIfBlank()
        )
        return parts.joinToString(context.getString(R.string.dot_separator)).nullIfBlank()
    }

    fun buildReadMoreText(context: Context): CharSequence {
        val text = context.getString(R.string.read_more_on_flipboard)
        val spannable: Spannable = SpannableString.valueOf(text)
        val flipboardBrand = context.getString(R.string.flipboard_app_title)
        // The search ignores case; when the title is not found, the text is returned with no bold
        // span.
        val start = spannable.indexOf(flipboardBrand, 0, true)
        if (start != -1) {
            val end = start + flipboardBrand.length
            // INCLUSIVE_EXCLUSIVE means text inserted at the start of the title is also bold, but
            // text inserted at its end is not.
            spannable.setSpan(
                TypefaceSpan(FlipboardManager.instance().fontBold),
                start,
                end,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return spannable
    }

    fun buildGreeting(context: Context): String {
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        // Hours 4 to 11 give morning and 12 to 18 give afternoon; every other hour, including 0 to
        // 3, gives evening.
        val resId = if (4 <= hourOfDay && hourOfDay < 12) {
            R.string.today_tab_good_morning_greeting
        } else if (12 <= hourOfDay && hourOfDay < 19) {
            R.string.today_tab_good_afternoon_greeting
        } else {
            R.string.today_tab_good_evening_greeting
        }
        val resources = context.resources
        // The greeting goes on the first line and the date on the second, as the localized month
        // name, the day, a comma and the year, in that fixed order for every locale.
        return buildString {
            append(resources.getString(resId))
            append('\n')
            append(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()))
            append(' ')
            append(calendar.get(Calendar.DAY_OF_MONTH))
            append(", ")
            append(calendar.get(Calendar.YEAR))
        }
    }
}
