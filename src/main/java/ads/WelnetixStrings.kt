/*
 * Returns localized strings from the core module's resources, each looked up through the given
 * Context, so the caller's configuration decides the language.
 */
package ads

import android.content.Context
import flipboard.core.R

/**
 * Accessors for string resources.
 */
object WelnetixStrings {

    @JvmStatic
    fun getWelnetixTopicLimitMessage(context: Context): String {
        return context.getString(R.string.welnetix_customize_pick_topic_limit_message)
    }

    @JvmStatic
    fun getWelnetixSearchHint(context: Context): String {
        return context.getString(R.string.welnetix_customize_search_hint)
    }

    @JvmStatic
    fun getWelnetixSubtitle(context: Context): String {
        return context.getString(R.string.welnetix_customize_subtitle)
    }

    @JvmStatic
    fun getWelnetixTitle(context: Context): String {
        return context.getString(R.string.welnetix_customize_title)
    }

    @JvmStatic
    fun getWelnetixEditorsPicks(context: Context): String {
        return context.getString(R.string.welnetix_editors_picks)
    }

    @JvmStatic
    fun getWelnetixViewMoreButtonText(context: Context): String {
        return context.getString(R.string.welnetix_view_more_button_text)
    }

    @JvmStatic
    fun getNewsLabel(context: Context): String {
        return context.getString(R.string.news)
    }

    @JvmStatic
    fun getMoreFromSectionFormat(context: Context): String {
        return context.getString(R.string.more_from_section_format)
    }
}
