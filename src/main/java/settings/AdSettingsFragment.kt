/*
 * Builds a debug screen for ad overrides in code: a Flint category with ad and order override
 * entries, and a GAM category with two checkboxes, a picker that opens AdOverridesFragment and a
 * pre-roll override entry. Each override entry shows the current override as its summary. It
 * rereads that summary in the callback it passes to the matching override dialog. The fragment
 * listens to the settings preferences from onCreate to onDestroy, so the picker summary follows
 * changes to the stored GAM unit override for as long as this fragment exists.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.DfpUnitOverride
import flipboard.service.FlintOverrides
import flipboard.service.PreferencesStore

class AdSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Kept in a field so the same instance is passed to register and to unregister.
     * SharedPreferences holds only weak references to its listeners, so a listener created inline
     * could be collected and stop firing.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        this@AdSettingsFragment.onSharedPreferenceChanged(prefs, key)
    }

    override fun onCreatePreferences(icicle: Bundle?, rootKey: String?) {
        val context = requireContext()
        // Points this screen's persistent preferences, such as the two checkboxes, at the named
        // preferences file instead of the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val screen = preferenceManager.createPreferenceScreen(context)

        addFlintCategory(context, screen)
        addGamCategory(context, screen)

        setPreferenceScreen(screen)
    }

    private fun addFlintCategory(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false
            // The category is added to the screen before its children, so that each child attaches
            // to the screen's preference manager when it is added.
            screen.addPreference(this)

            Preference(context).apply {
                title = "Ad override"
                summary = loadAdOverride()
                isIconSpaceReserved = false
                // Inside apply, this is the new Preference, so the handler gets the row whose
                // summary it must refresh after the dialog.
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    onAdOverrideClicked(context, this, preference)
                }
                // this@apply is the new Preference, and addPreference resolves to the enclosing
                // category, so the row is appended to that category.
                this@apply.also { addPreference(it) }
            }
            Preference(context).apply {
                title = "Order override"
                summary = loadOrderOverride()
                isIconSpaceReserved = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    onOrderOverrideClicked(context, this, preference)
                }
                this@apply.also { addPreference(it) }
            }
        }
    }

    /**
     * Opens the Flint ad override dialog, and its callback rereads the override into the row's
     * summary; for example, a cleared override shows (No override). Returning true marks the click
     * as handled.
     */
    private fun onAdOverrideClicked(
        context: Context,
        preference: Preference,
        clickedPreference: Preference,
    ): Boolean {
        FlintOverrides.showAdOverrideDialog(context) {
            preference.summary = loadAdOverride()
        }
        return true
    }

    /**
     * Same flow as onAdOverrideClicked, but for the order override.
     */
    private fun onOrderOverrideClicked(
        context: Context,
        preference: Preference,
        clickedPreference: Preference,
    ): Boolean {
        FlintOverrides.showOrderOverrideDialog(context) {
            preference.summary = loadOrderOverride()
        }
        return true
    }

    private fun addGamCategory(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false
            screen.addPreference(this)

            CheckBoxPreference(context).apply {
                key = "pref_key_enable_dfp_direct_request"
                title = "Enable GAM direct request"
                // Unchecked until the user changes it; the key stores the boolean in the named
                // preferences file.
                setDefaultValue(false)
                isIconSpaceReserved = false
                this@apply.also { addPreference(it) }
            }
            CheckBoxPreference(context).apply {
                key = "pref_key_enable_dfp_debug_menu_in_toolbar"
                title = "Enable GAM debug menu in Toolbar overflow"
                isSingleLineTitle = false
                setDefaultValue(false)
                isIconSpaceReserved = false
                // Runs before the new value is saved; see onDebugMenuChanged.
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                    onDebugMenuChanged(context, preference, newValue)
                }
                this@apply.also { addPreference(it) }
            }
            Preference(context).apply {
                key = "pref_key_ad_unit_id_override_picker"
                // Stores nothing under its key. It only shows DfpUnitOverride's current unit
                // override and opens the screen named by fragment; onSharedPreferenceChanged keeps
                // the summary current.
                isPersistent = false
                title = "GAM Ad Unit ID Override"
                summary = DfpUnitOverride.getAdUnitIdOverride()
                fragment = AdOverridesFragment::class.java.name
                isIconSpaceReserved = false
                this@apply.also { addPreference(it) }
            }
            Preference(context).apply {
                title = "Pre-roll Ad Unit ID Override"
                summary = loadPreRollOverride()
                isIconSpaceReserved = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    onPreRollOverrideClicked(context, this, it)
                }
                this@apply.also { addPreference(it) }
            }
        }
    }

    /**
     * Same flow as the Flint handlers, rereading the pre-roll override when DfpUnitOverride's
     * dialog calls back.
     */
    private fun onPreRollOverrideClicked(
        context: Context,
        preference: Preference,
        clickedPreference: Preference,
    ): Boolean {
        DfpUnitOverride.showPreRollOverrideDialog(context) {
            preference.summary = loadPreRollOverride()
        }
        return true
    }

    /**
     * Offers an app restart with a message naming the new state. newValue is compared with true,
     * so anything other than Boolean true, including null, reads as disabled. Returning true lets
     * the checkbox save the new value whatever the user picks in the restart dialog.
     */
    private fun onDebugMenuChanged(
        context: Context,
        preference: Preference,
        newValue: Any?,
    ): Boolean {
        val restart = true == newValue
        val message = "GAM debug menu ${if (restart) "enabled" else "disabled"}"
        AppRestarter.showRestartDialog(context, message)
        return true
    }

    /**
     * Only the stored GAM unit override key is handled; other keys and a null key fall through.
     * The picker reads that value but has its own key, because it persists nothing itself.
     * findPreference can return null before the screen is built, and the safe call then skips the
     * update.
     */
    private fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        when (key) {
            "pref_key_gam_unit_id_override" -> {
                findPreference<Preference?>("pref_key_ad_unit_id_override_picker")?.apply {
                    summary = DfpUnitOverride.getAdUnitIdOverride()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and removed in onDestroy, so updates still arrive while another
        // fragment, such as AdOverridesFragment, covers this one.
        PreferencesStore.getSettingsPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        PreferencesStore.getSettingsPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    companion object {
        /**
         * Each loader maps a null override to the placeholder text shown as the summary.
         */
        private fun loadAdOverride(): String = FlintOverrides.adOverride ?: "(No override)"

        private fun loadOrderOverride(): String = FlintOverrides.orderOverride ?: "(No override)"

        private fun loadPreRollOverride(): String = DfpUnitOverride.getPreRollAdUnitIdOverride() ?: "(No override)"
    }
}
