package ads

import android.content.pm.PackageManager
import flipboard.service.FlipboardManager

object YouTubeHelper {
    private const val YOUTUBE_PACKAGE = "com.google.android.youtube"

    /** 1 when the YouTube app is installed and enabled (videos can be handed to it), else 0. */
    @JvmStatic
    fun getAppAvailability(): Int {
        return try {
            val info = FlipboardManager.instance.appContext.packageManager.getApplicationInfo(YOUTUBE_PACKAGE, 0)
            if (info.enabled) 1 else 0
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }
}
