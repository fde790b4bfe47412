/*
 * Builds a one-item screen: a list whose choice is stored under
 * "pref_key_search_more_topics_override" in the "flipboard_settings" file.
 */
package settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

class SearchTopicsOverrideSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Override Search More Topics group
        val overrideSearchTopicGroup = ListPreference(context).apply {
            setKey("pref_key_search_more_topics_override")
            setTitle("Override no dynamic sections test (739)")
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDialogTitle("Override no dynamic sections test (739)")
            setEntries(arrayOf("No Override", "Hint Only", "Title change only", "Both Hint and Title change"))
            // Values pair with entries by position, so "Hint Only" is stored as "3". The stored
            // value is a string, so readers must compare strings or parse them.
            setEntryValues(arrayOf("0", "3", "4", "5"))
            setDefaultValue("0") // Default
            setIconSpaceReserved(false)
        }
        screen.addPreference(overrideSearchTopicGroup)
        setPreferenceScreen(screen)
    }
}
