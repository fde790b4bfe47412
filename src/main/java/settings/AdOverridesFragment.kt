/*
 * Builds a preference screen, saved nowhere, for choosing one ad unit override or clearing it. The
 * choices are a custom list, two groups from the loaded config, and an un-set row. Every option
 * row is a radio-style preference. A click writes the option's name and ad unit to DfpUnitOverride
 * and swaps which row the shared selectedPreference field tracks as checked. Adding or deleting
 * custom entries empties the custom category and calls addCustomOverrideOptions again, so its rows
 * always mirror DfpUnitOverride.customOverrides.
 */
package settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.util2.isNotNullOrEmpty
import flipboard.preference.RadioButtonPreference
import flipboard.service.ConfigSettingsLoader
import flipboard.service.DfpUnitOverride

class AdOverridesFragment : PreferenceFragmentCompat() {

    /**
     * Shared by rows in every category; a click on another row unchecks this one first.
     */
    private var selectedPreference: CheckBoxPreference? = null

    private fun addCustomOverrideOptions(customCategory: PreferenceCategory) {
        val saveOverridesPreference = Preference(customCategory.context).apply {
            title = "<Add custom>"
            summary = "make sure to select it afterwards"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The callback runs after an entry is added; clearing before rebuilding keeps the
                // add row and old entries from appearing twice.
                DfpUnitOverride.showAddCustomDialog(context) {
                    customCategory.removeAll()
                    addCustomOverrideOptions(customCategory)
                }

                true
            }
            isPersistent = false
        }
        customCategory.addPreference(saveOverridesPreference)

        DfpUnitOverride.customOverrides?.forEach {
            // Custom entries pass no name, so the row title is the ad unit itself and it gets no
            // summary.
            addOverrideOption(customCategory, null, it)
        }

        if (DfpUnitOverride.customOverrides.isNotNullOrEmpty()) {
            val removeAllPreference = Preference(customCategory.context).apply {
                title = "<Delete all custom>"
                summary = "clears the custom overrides list"
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // After nulling the list, the rebuild drops the custom rows and, since the
                    // list is now empty, this delete row too.
                    DfpUnitOverride.customOverrides = null
                    customCategory.removeAll()
                    addCustomOverrideOptions(customCategory)
                    true
                }
                isPersistent = false
            }
            customCategory.addPreference(removeAllPreference)
        }
    }

    private fun addOverrideGroup(
        screen: PreferenceScreen,
        name: String,
        options: Map<String, String>
    ) {
        val groupCategory = PreferenceCategory(screen.context).apply {
            title = name
            isPersistent = false
        }
        screen.addPreference(groupCategory)

        options.forEach {
            addOverrideOption(groupCategory, it.key, it.value)
        }
    }

    private fun addOverrideOption(
        groupCategory: PreferenceCategory,
        overrideName: String?,
        overrideValue: String
    ) {
        val context = groupCategory.context

        val saveOverridePreference = RadioButtonPreference(context).apply {
            title = overrideName ?: overrideValue
            // Named overrides show their ad unit id below the name
            summary = overrideValue.takeIf { overrideName != null }
            // If the stored ad unit is "abc", the row whose value is "abc" starts checked and
            // becomes the tracked row; when several match, the last one built is tracked.
            isChecked = DfpUnitOverride.getSelectedAdUnit() == overrideValue
            if (isChecked) {
                selectedPreference = this
            }

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Clicking the already tracked row skips the uncheck, so it stays checked.
                if (selectedPreference != this) {
                    selectedPreference?.isChecked = false
                    selectedPreference = this
                }

                // Custom rows store a null name alongside their ad unit.
                DfpUnitOverride.setSelectedOverrideName(overrideName)
                DfpUnitOverride.setSelectedAdUnit(overrideValue)
                true
            }
            isPersistent = false
        }
        groupCategory.addPreference(saveOverridePreference)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())

        val unsetPreference = Preference(screen.context).apply {
            title = "<Un-set override>"
            summary = "disables the override"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The tracked field still points at this row afterwards, so a later click
                // elsewhere unchecks it again.
                selectedPreference?.isChecked = false
                DfpUnitOverride.setSelectedOverrideName(null)
                DfpUnitOverride.setSelectedAdUnit(null)
                true
            }
            isPersistent = false
        }
        screen.addPreference(unsetPreference)

        val customCategory = PreferenceCategory(screen.context).apply {
            title = "Custom Overrides"
            isPersistent = false
        }
        screen.addPreference(customCategory)

        // Call order sets display order: un-set row, custom, product group, then engineering
        // group.
        addCustomOverrideOptions(customCategory)
        addOverrideGroup(screen, "Ad Product Overrides", ConfigSettingsLoader.getConfig().adProductOverrides)
        addOverrideGroup(screen, "Ad Engineering Overrides", ConfigSettingsLoader.getConfig().adEngineeringOverrides)

        preferenceScreen = screen
    }
}
