/*
 * Builds a settings screen with a cache-location list, a cache-size list and a clear-cache action,
 * all saved in the "flipboard_settings" preferences file. The CacheSettings companion turns the
 * stored strings back into enum values. The two enums supply both the list labels and the
 * persisted values, so the screen and the getters agree as long as the enums do. Clearing goes
 * from the click, to a confirmation dialog, to onClearCacheConfirmed on the positive button;
 * cancelling only closes the dialog.
 */
package settings

import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import ads.DialogFactory
import ads.PerfTracer
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore

/**
 * Fragment for managing cache location and size settings.
 * Provides preferences for choosing between internal/external storage and cache size limits.
 */
class CacheSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Available cache locations with their display names and storage values
     */
    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        /**
         * Each location string is what gets persisted under "cache_location" and what
         * getCacheLocation matches against, so renaming one makes existing stored values fall back
         * to EXTERNAL_STORAGE.
         */
        EXTERNAL_STORAGE("external", R.string.settings_content_cache_external),
        INTERNAL_STORAGE("internal", R.string.settings_content_cache_internal)
    }

    /**
     * Available cache sizes with their display names and megabyte values
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        /**
         * displayName is both the list label and the persisted value under "cache_size", so
         * changing a label turns saved choices into the MB_128 fallback.
         */
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before the preferences are added, because adding one attaches it to this
        // manager, which reads the key from the named file and writes the default value if the key
        // is absent.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        val cacheScreen = preferenceManager.createPreferenceScreen(context)

        addCacheLocationPreference(context, cacheScreen)
        addCacheSizePreference(context, cacheScreen)
        addCacheClearPreference(context, cacheScreen)

        preferenceScreen = cacheScreen
    }

    private fun addCacheLocationPreference(context: android.content.Context, screen: PreferenceScreen) {
        val locationPref = ListPreference(context).apply {
            setKey("cache_location")
            setTitle(R.string.settings_content_cache_location)
            setDialogTitle(R.string.settings_content_cache_location)
            // Labels and values come from the same enum in the same order, so the label at index i
            // pairs with the value at index i.
            setEntries(CacheLocation.values().map { getString(it.displayNameResId) }.toTypedArray())
            setEntryValues(CacheLocation.values().map { it.location }.toTypedArray())
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
            setIconSpaceReserved(false)
        }
        screen.addPreference(locationPref)
    }

    private fun addCacheSizePreference(context: android.content.Context, screen: PreferenceScreen) {
        val sizePref = ListPreference(context).apply {
            setKey("cache_size")
            setTitle(R.string.settings_content_cache_maxsize)
            setDialogTitle(R.string.settings_content_cache_maxsize)
            setEntries(CacheSize.values().map { it.displayName }.toTypedArray())
            // Both arrays use displayName, so the stored value is a string such as "128MB", not
            // the number 128; getCacheSize maps it back to the enum.
            setEntryValues(CacheSize.values().map { it.displayName }.toTypedArray())
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDefaultValue(CacheSize.MB_128.displayName)
            setIconSpaceReserved(false)
        }
        screen.addPreference(sizePref)
    }

    private fun addCacheClearPreference(context: android.content.Context, screen: PreferenceScreen) {
        val clearCachePref = Preference(context).apply {
            setTitle(R.string.settings_content_cache_clear_action)
            // The click listener returns showClearCacheDialog's true, which marks the click as
            // handled.
            setOnPreferenceClickListener { showClearCacheDialog(context, it) }
            setIconSpaceReserved(false)
        }
        screen.addPreference(clearCachePref)
    }

    private fun showClearCacheDialog(context: android.content.Context, preference: Preference): Boolean {
        // The negative button has a null listener, so it only closes the dialog; only OK reaches
        // onClearCacheConfirmed.
        val dialog = DialogFactory.create(AlertDialogBuilder(context), R.string.settings_content_cache_clear_action)
            .setMessage(R.string.settings_content_cache_confirm)
            .setPositiveButton(R.string.ok_button) { dialog, which ->
                onClearCacheConfirmed(context, dialog, which)
            }
            .setNegativeButton(R.string.cancel_button, null)
        dialog.show()
        return true
    }

    private fun onClearCacheConfirmed(
        context: android.content.Context,
        dialog: DialogInterface,
        which: Int,
    ) {
        // Runs only from the OK button, and runs before the restart dialog is requested.
        PerfTracer.reset()
        
        AppRestarter.showRestartDialog(context, context.getString(R.string.settings_content_cache_clear_action), context.getString(R.string.restart_dialog_text))
    }

    /**
     * Utility object for accessing cache settings throughout the app
     */
    companion object CacheSettings {

        /**
         * Get the currently configured cache location
         */
        fun getCacheLocation(): CacheLocation {
            val preference = PreferencesStore.getSettingsPreferences()
                .getString("cache_location", CacheLocation.EXTERNAL_STORAGE.location)
            // A stored string that matches no location, for example "sdcard", falls back to
            // EXTERNAL_STORAGE instead of failing.
            return CacheLocation.values().firstOrNull { it.location == preference }
                ?: CacheLocation.EXTERNAL_STORAGE
        }

        /**
         * Get the currently configured cache size
         */
        fun getCacheSize(): CacheSize {
            val preference = PreferencesStore.getSettingsPreferences()
                .getString("cache_size", CacheSize.MB_128.displayName)
            // Matching is on the label text, so "256MB" gives MB_256, while "256" or any other
            // unknown value gives MB_128.
            return CacheSize.values().firstOrNull { it.displayName == preference }
                ?: CacheSize.MB_128
        }

        /**
         * Get a human-readable summary of current cache settings
         */
        fun getCacheSummary(): String {
            // The location part is a string resource resolved through FlipboardManager's context,
            // and the size part is the fixed label, so a result looks like "<location label>,
            // 64MB".
            val context = FlipboardManager.instance.context
            val location = context.getString(getCacheLocation().displayNameResId)
            val size = getCacheSize().displayName
            return "$location, $size"
        }
    }
}
