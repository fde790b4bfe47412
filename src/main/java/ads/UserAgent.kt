package ads

import flipboard.service.FlipboardManager

/**
 * The app's User-Agent: the given one (the system's or a web view's) followed by the app's name
 * and version, "Flipboard/<version>".
 */
fun formatFlipboardAndroidUserAgent(userAgent: String): String =
    "$userAgent Flipboard/${FlipboardManager.instance.versionName}"
