/*
 * Offers Flip and Scroll as a two-row radio list backed by ContentDrawerManager's scroll-mode
 * flag. Each click logs a toggle usage event. The companion derives the summary label from the
 * same flag, so Flip stands for every state in which scroll mode is off.
 */
package settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import config.ContentDrawerManager
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent

class ReadingModeFragment : PreferenceFragmentCompat() {

    /**
     * The declaration order sets the row order, with Flip listed first.
     */
    private enum class ReadingMode(val displayNameResId: Int) {
        Flip(R.string.ngl_opt_in_setting_mode_flip),
        Scroll(R.string.ngl_opt_in_setting_mode_scroll),
        ;
    }

    companion object {
        val summaryRes: Int get() = currentDisplayNameResId

        val currentDisplayNameResId: Int
            get() {
                return if (ContentDrawerManager.isScrollModeEnabled()) {
                    ReadingMode.Scroll
                } else {
                    ReadingMode.Flip
                }.displayNameResId
            }
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        // There are only two states: scroll mode on maps to Scroll, and off maps to Flip.
        val currentReadingMode =
            if (ContentDrawerManager.isScrollModeEnabled()) ReadingMode.Scroll else ReadingMode.Flip

        // The click listeners capture this variable to uncheck the previously checked row, so only
        // one row stays checked.
        var currentCheckedPreference: CheckBoxPreference? = null

        for (mode in ReadingMode.values()) {
            val prefItem = RadioButtonPreference(context).apply {
                setTitle(mode.displayNameResId)
                setChecked(mode == currentReadingMode)
                if (isChecked) {
                    currentCheckedPreference = this
                }
                setOnPreferenceClickListener {
                    if (currentCheckedPreference != this) {
                        currentCheckedPreference?.setChecked(false)
                        currentCheckedPreference = this
                    }
                    // Picking Scroll turns the flag on and picking Flip turns it off, and the flag
                    // is written even when the clicked row was already checked.
                    val isScrollMode = mode == ReadingMode.Scroll
                    ContentDrawerManager.setScrollModeEnabled(isScrollMode)

                    // Scroll logs toggle_on and Flip logs toggle_off, so an event is sent on every
                    // click, including repeats of the current mode.
                    val usageEvent = UsageEvent.create(
                        if (isScrollMode) UsageEvent.EventAction.toggle_on else UsageEvent.EventAction.toggle_off,
                        UsageEvent.EventCategory.general
                    )
                    usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.ngl_opt_in_settings)
                    usageEvent.submit(true)
                    true
                }
                setIconSpaceReserved(false)
            }
            preferenceScreen.addPreference(prefItem)
        }

        setPreferenceScreen(preferenceScreen)
    }
}
