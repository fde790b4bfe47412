/*
 * Builds a single-choice list of content guide editions, with a system-default entry placed first.
 * A new choice is applied by updating ContentGuideManager, refetching the guide and refreshing the
 * current user's content. Every click listener captures the local variables currentEdition and
 * currentCheckedPreference, so these two act as the screen's shared selection state.
 */
package settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import app.rx.LoggingDisposableObserver

class ContentGuideEditionFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        // Language and locale both carry the "use_system_default" marker, and ContentGuideManager
        // receives it just as it would a real edition's values.
        val systemDefaultEdition = ConfigEdition().apply {
            displayName = context.getString(R.string.settings_content_guide_system_default)
            language = "use_system_default"
            locale = "use_system_default"
        }
        // toMutableList copies the editions, so inserting the system-default entry at index 0
        // leaves ContentGuideManager's own list unchanged.
        val editions = ContentGuideManager.editions.toMutableList().apply {
            add(0, systemDefaultEdition)
        }
        // When no edition is flagged as current, the system-default entry starts checked.
        var currentEdition = editions.find { it.currentEdition } ?: systemDefaultEdition
        var currentCheckedPreference: Preference? = null

        for (edition in editions) {
            RadioButtonPreference(context).also { prefItem ->
                prefItem.setTitle(edition.displayName)
                prefItem.setChecked(edition == currentEdition)
                prefItem.setIconSpaceReserved(false)
                // Only the item whose edition equals currentEdition is checked, so this ends
                // holding that item, or null if none matched.
                currentCheckedPreference = if (prefItem.isChecked) prefItem else currentCheckedPreference
                prefItem.setOnPreferenceClickListener { preference ->
                    if (currentCheckedPreference != prefItem) {
                        (currentCheckedPreference as? CheckBoxPreference)?.setChecked(false)
                        currentCheckedPreference = prefItem
                        // Clearing the old edition's flag before flagging the new one stops the
                        // previous selection from still reporting itself as current.
                        currentEdition.currentEdition = false
                        currentEdition = edition
                        edition.currentEdition = true
                        ContentGuideManager.setLanguage(edition.language)
                        ContentGuideManager.setLocale(currentEdition.locale)
                        ContentGuideManager.currentEdition = currentEdition
                        // The fetch result is only logged by the observer, and the screen does not
                        // wait for it before refreshing content.
                        ContentGuideManager.fetchContentGuide().subscribe(LoggingDisposableObserver())
                        FlipboardManager.instance.currentUser.refreshContent()
                    }
                    true
                }
                preferenceScreen.addPreference(prefItem)
            }
        }
        (currentCheckedPreference as? CheckBoxPreference)?.let { scrollToPreference(it) }
        setPreferenceScreen(preferenceScreen)
    }
}
