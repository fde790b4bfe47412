/*
 * Gates the reader view and shows a one-time tooltip about it. isReaderEnabled needs the feature
 * flag on and the default locale off the blacklist. maybeShowReaderEdu checks the config switch
 * and the "reader_view_visited" preference, then posts showReaderEdu, which shows a dismissable
 * popover and sets that preference so later calls skip it.
 */
package ads

import android.content.Context
import android.view.View
import androidx.core.content.edit
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FeatureFlags
import flipboard.service.PreferencesStore
import java.util.Locale

object ReaderEduHelper {
    @JvmStatic
    fun isReaderEnabled(): Boolean {
        // Locale.toString() gives forms like "en_US", so blacklist entries must use that form to
        // match.
        return FeatureFlags.instance.readerEnabled && !FeatureFlags.instance.readerLocaleBlacklist.contains(Locale.getDefault().toString())
    }

    private val shouldShowReaderEdu: Boolean
        get() {
            val config = ConfigSettingsLoader.getConfig()
            return config.getReaderEduEnabled() && !PreferencesStore.getSettingsPreferences().getBoolean("reader_view_visited", false)
        }

    private fun showReaderEdu(context: Context, anchorView: View) {
        // Show a tooltip anchored to the given view.
        val popOver = PopoverWindow(context, anchorView, PopoverWindow.Orientation.VERTICAL, false, null,
                R.string.reader_view_edu_text,
                null,
                 true, null) { popup -> popup.dismiss() }

        popOver.setOutsideTouchable(true)
        popOver.setTouchDismissEnabled(true)
        popOver.show()

        // Remember that we've shown the tooltip.
        PreferencesStore.getSettingsPreferences().edit {
            putBoolean("reader_view_visited", true)
        }
    }

    fun maybeShowReaderEdu(context: Context, anchorView: View) {
        if (shouldShowReaderEdu) {
            // Posting runs the popover later from the view's message queue instead of during the
            // caller's work.
            anchorView.post { showReaderEdu(context, anchorView) }
        }
    }

}
