/*
 * Shows the four mobile data options as a radio list and writes the chosen option's key to the
 * network manager on each click. The companion exposes the label resource of the current option
 * for use as a summary. It resolves the stored key the same way the list does.
 */
package settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager

class MobileDataFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Alias of currentDisplayNameResId.
         */
        val summaryRes: Int get() = currentDisplayNameResId

        val currentDisplayNameResId: Int
            get() {
                // An unknown or missing stored key falls back to Enabled, so a label is always
                // returned. For example, a stored "ondemand" yields
                // settings_mobile_data_not_load_video_and_image.
                val enumOption = MobileDataOption.values().find { it.key == FlipboardManager.instance.networkManager.getMobileDataSetting() }
                    ?: MobileDataOption.Enabled
                return enumOption.displayNameResId
            }
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        val currentOption = MobileDataOption.values().find { it.key == FlipboardManager.instance.networkManager.getMobileDataSetting() }
            ?: MobileDataOption.Enabled

        // Every row's listener captures this variable to uncheck the previous row by hand, which
        // keeps a single row checked.
        var currentCheckedPreference: CheckBoxPreference? = null

        for (option in MobileDataOption.values()) {
            val prefItem = RadioButtonPreference(context).apply {
                setTitle(option.displayNameResId)
                setChecked(option == currentOption)
                if (isChecked) {
                    currentCheckedPreference = this
                }
                setOnPreferenceClickListener {
                    if (currentCheckedPreference != this) {
                        currentCheckedPreference?.setChecked(false)
                        currentCheckedPreference = this
                    }
                    // The key is written even when the row that is already checked is clicked
                    // again.
                    FlipboardManager.instance.networkManager.setMobileDataSetting(option.key)
                    true
                }
                setIconSpaceReserved(false)
            }
            preferenceScreen.addPreference(prefItem)
        }

        setPreferenceScreen(preferenceScreen)
    }

    /**
     * key is the stored value compared against getMobileDataSetting, and the declaration order
     * sets the order of the rows.
     */
    private enum class MobileDataOption(val key: String, val displayNameResId: Int) {
        Enabled("enabled", R.string.settings_mobile_data_enabled),
        OnDemandVideoOnly("ondemand_video_only", R.string.settings_mobile_data_not_load_video_but_load_image),
        OnDemand("ondemand", R.string.settings_mobile_data_not_load_video_and_image),
        Disabled("disabled", R.string.settings_mobile_data_disabled),
        ;
    }
}
