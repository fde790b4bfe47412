package flipboard.util

/**
 * The metering of a partner's articles (a page that stands between the reader and the partner's
 * paid content): the kinds of metering page, and how the reader left one, as its display event reports them.
 */
object MeteringHelper {
    /** How the reader left a metering page; [cancel] when the page was only flipped past. */
    enum class ExitPath { cancel }

    /** The kind of metering page shown. */
    enum class ViewType { interstitialPage }
}
