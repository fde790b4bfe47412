package referral

import android.net.Uri
import tracking.PageReferrer

/**
 * The Referer header a web view sends with a page.
 */
object ReferrerHeaders {
    /** The page it was opened from. */
    @JvmStatic
    fun fromReferrer(referrer: PageReferrer): String = referrer.url

    /** Without a referring page: the origin (scheme and host) of the page itself. */
    @JvmStatic
    fun fromUrl(url: String): String {
        val uri = Uri.parse(url)
        return "${uri.scheme}://${uri.host}/"
    }
}
