package config

import flipboard.service.FlipboardManager

/** How the home screen's "Following" tab shows the table of contents: with its header (refresh) or without. */
class TocConfig(val showHeader: Boolean) {
    companion object {
        /** Signed-in users get the header, whose refresh fetches their sections again. */
        fun current(): TocConfig = TocConfig(showHeader = FlipboardManager.instance.isLoggedIn)
    }
}
