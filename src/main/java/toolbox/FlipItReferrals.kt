package toolbox

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler

/**
 * A link someone shared (a flip.it short link) that brought the user to install the app; the Play
 * Store referral hands it over, lengthened by the server, for the first launch to open.
 */
object FlipItReferrals {

    /** A referral counts when the server lengthened it successfully to a URL. */
    @JvmStatic
    fun isValid(response: LengthenURLResponse?): Boolean =
        response != null && response.success && !response.result.isNullOrBlank()

    /**
     * Opens [url] in the app when it is one of its own links, otherwise in the browser.
     */
    @JvmStatic
    fun open(activity: Activity, url: String, navFrom: String, title: String?) {
        val uri = Uri.parse(url)
        if (!FlipboardUrlHandler.handleUrl(activity, uri, navFrom, null)) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri).putExtra(Intent.EXTRA_TITLE, title))
            } catch (e: ActivityNotFoundException) {
                // No browser: the referral is dropped.
            }
        }
    }
}
