/*
 * Builds an in-code debug screen of ad settings: a master "Enable ads" switch followed by General,
 * Flint, GAM and Amazon categories, each made dependent on that switch so they grey out while it
 * is off. Keyed switches and lists persist themselves through the preference manager, while the
 * keyless rows read and write their values through FlintOverrides and DfpUnitOverride dialogs and
 * refresh their own summary from a callback. Handlers live in the companion object and receive the
 * row or fragment they update. A shared-preferences listener, registered in onCreate and removed
 * in onDestroy, keeps the GAM unit ID picker's summary current after AdOverridesFragment changes
 * it.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.util2.DelegateFactory
import app.util2.nullIfBlank
import flipboard.service.ConfigSettingsLoader
import flipboard.service.DfpUnitOverride
import flipboard.service.FlintOverrides
import flipboard.service.PreferencesStore
import prefs.PreferenceKey
import helpers.copyToClipboard

class DebugSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Every keyed preference below, such as the ad switches and override lists, is stored
        // under its key in this named preferences file rather than the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)

        // The master switch defaults to on; the four categories name its key as their dependency,
        // so switching it off disables every row inside them.
        SwitchPreferenceCompat(ctx).apply {
            key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            setDefaultValue(true)
            isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        // The screen is installed before the categories are built, so each category joins a
        // hierarchy that already holds the master switch when its dependency on it is declared.
        preferenceScreen = screen

        // Categories appear in call order, so the screen reads General, Flint, GAM, Amazon.
        addAdCategory(ctx, screen)
        addFlintCategory(ctx, screen)
        addGamCategory(ctx, screen)
        addAmazonCategory(ctx, screen)
    }


    private fun addAdCategory(ctx: Context, screen: PreferenceScreen) {
        PreferenceCategory(ctx).apply {
            title = "General"
            isIconSpaceReserved = false
            screen.addPreference(this)
            // The dependency is set only after addPreference so the category can look up
            // "pref_key_enable_ads" through the screen it now belongs to.
            dependency = "pref_key_enable_ads"

            SwitchPreferenceCompat(ctx).apply {
                key = "pref_key_enable_ad_fetch_toast"
                title = "Enable ad fetch toast"
                setDefaultValue(false)
                isIconSpaceReserved = false
            }.also { this.addPreference(it) }

            // Each ad prep list stores a string: "-1" means no override and its label shows the
            // config default, while "0" to "9" are stored as chosen; picking "3" saves "3".
            ListPreference(ctx).apply {
                key = "pref_key_ad_prep_override_flipping"
                title = "Ad Prep Override (Flipping)"
                // SimpleSummaryProvider shows the selected entry's label, so the stored "-1"
                // appears as "(No override, default: N)" with N read from the config when the
                // screen was built.
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                dialogTitle = title
                entries = arrayOf(
                    "(No override, default: ${ConfigSettingsLoader.getConfig().adPrep})",
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also { this.addPreference(it) }

            // Same scheme as the Flipping list, but the default shown in the first label comes
            // from adPrepNGL.
            ListPreference(ctx).apply {
                key = "pref_key_ad_prep_override_ngl"
                title = "Ad Prep Override (NGL)"
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                dialogTitle = title
                entries = arrayOf(
                    "(No override, default: ${ConfigSettingsLoader.getConfig().adPrepNGL})",
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also { this.addPreference(it) }

            ListPreference(ctx).apply {
                key = "pref_key_ad_insertion_range_override_flipping"
                title = "Ad Insertion Range Override (Flipping)"
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                dialogTitle = title
                // Only the label is clamped: a config adInsertionRange of 0 is shown as default 1,
                // while the stored value stays "-1". The choices skip 0, so an override is 1 to 5.
                entries = arrayOf(
                    "(No override, default: ${ConfigSettingsLoader.getConfig().adInsertionRange.coerceAtLeast(1)})",
                    "1", "2", "3", "4", "5")
                entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also { this.addPreference(it) }

            ListPreference(ctx).apply {
                key = "pref_key_ad_insertion_range_override_ngl"
                title = "Ad Insertion Range Override (NGL)"
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                dialogTitle = title
                entries = arrayOf(
                    "(No override, default: ${ConfigSettingsLoader.getConfig().adInsertionRangeNGL.coerceAtLeast(1)})",
                    "1", "2", "3", "4", "5")
                entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also { this.addPreference(it) }

            Preference(ctx).apply {
                title = "Copy the last ad report's S3 url"
                // The summary is read once when the screen is built and is not refreshed if a
                // newer report URL is stored while the screen is open.
                summary = lastAdReportUrl
                isIconSpaceReserved = false
                // A null or blank URL copies nothing; the listener returns true either way, so the
                // click counts as handled.
                setOnPreferenceClickListener { preference ->
                    lastAdReportUrl
                        ?.nullIfBlank()
                        ?.let { ctx.copyToClipboard(it) }
                    true
                }
            }.also { this.addPreference(it) }
        }
    }

    private fun addAmazonCategory(ctx: Context, screen: PreferenceScreen) {
        PreferenceCategory(ctx).apply {
            title = "Amazon"
            isIconSpaceReserved = false
            screen.addPreference(this)
            dependency = "pref_key_enable_ads"

            SwitchPreferenceCompat(ctx).apply {
                key = PREF_KEY_ENABLE_AMAZON_APS_TEST_MODE
                title = "Enable Amazon ads test mode"
                setDefaultValue(false)
                isIconSpaceReserved = false
                // Returning true from the handler lets the switch save its new value; the restart
                // dialog is shown in either direction.
                setOnPreferenceChangeListener { preference, newValue ->
                    onAmazonTestModeChanged(ctx, preference, newValue)
                }
            }.also { this.addPreference(it) }
        }
    }

    private fun addFlintCategory(ctx: Context, screen: PreferenceScreen) {
        PreferenceCategory(ctx).apply {
            title = "Flint"
            isIconSpaceReserved = false
            screen.addPreference(this)
            dependency = "pref_key_enable_ads"

            Preference(ctx).apply {
                title = "Flint base URL"
                summary = FlintOverrides.baseUrl
                isIconSpaceReserved = false
                // this@apply is this row itself, passed so the dialog callback can rewrite its
                // summary with the new base URL.
                setOnPreferenceClickListener { preference ->
                    onFlintBaseUrlClicked(ctx, this@apply, preference)
                }
            }.also { this.addPreference(it) }

            Preference(ctx).apply {
                title = "Ad override"
                // Shows "(No override)" when FlintOverrides.adOverride is null; the order row
                // below works the same way.
                summary = getAdOverrideValue()
                isIconSpaceReserved = false
                setOnPreferenceClickListener { preference ->
                    onAdOverrideClicked(ctx, this@apply, preference)
                }
            }.also { this.addPreference(it) }

            Preference(ctx).apply {
                title = "Order override"
                summary = getOrderOverrideValue()
                isIconSpaceReserved = false
                setOnPreferenceClickListener { preference ->
                    onOrderOverrideClicked(ctx, this@apply, preference)
                }
            }.also { this.addPreference(it) }

            ListPreference(ctx).apply {
                key = PREF_KEY_PERSISTENT_VIDEO_FREQUENCY_CAP_OVERRIDE
                title = "Persistent Video Ad Frequency Cap Override"
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                dialogTitle = title
                entries = arrayOf(
                    "(No override, default: ${ConfigSettingsLoader.getConfig().showPersistentVideoTimeoutSeconds}s)",
                    "Disable frequency cap", "30 seconds", "1 minute (60s)", "5 minutes (300s)", "1 hour (3600s)")
                // Values are seconds: "0" is labelled as disabling the cap, "3600" is one hour,
                // and "-1" keeps the config default named in the first label.
                entryValues = arrayOf("-1", "0", "30", "60", "300", "3600")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also { this.addPreference(it) }
        }
    }

    private fun addGamCategory(ctx: Context, screen: PreferenceScreen) {
        PreferenceCategory(ctx).apply {
            title = "GAM"
            isIconSpaceReserved = false
            screen.addPreference(this)
            dependency = "pref_key_enable_ads"

            SwitchPreferenceCompat(ctx).apply {
                key = PREF_KEY_ENABLE_DFP_DIRECT_REQUEST
                title = "Enable GAM direct request"
                summary = "(skips requesting ad from Flint)"
                setDefaultValue(false)
                isIconSpaceReserved = false
            }.also { this.addPreference(it) }

            SwitchPreferenceCompat(ctx).apply {
                key = PREF_KEY_ENABLE_DFP_DEBUG_MENU_IN_TOOLBAR
                title = "Enable GAM debug menu in Toolbar overflow"
                // The switch is built, keyed and wired to its restart handler but not displayed,
                // so it cannot be toggled from this screen.
                isVisible = false
                setDefaultValue(false)
                isIconSpaceReserved = false
                setOnPreferenceChangeListener { preference, newValue ->
                    onGamDebugMenuChanged(ctx, preference, newValue)
                }
            }.also { this.addPreference(it) }

            Preference(ctx).apply {
                key = PREF_KEY_AD_UNIT_ID_OVERRIDE_PICKER
                // This row writes nothing under its own key; its summary is refreshed by
                // prefChangeListener when the DFP_GAM_UNIT_ID_OVERRIDE key changes.
                isPersistent = false
                title = "GAM Ad Unit ID Override"
                summary = DfpUnitOverride.getGamUnitId()
                isIconSpaceReserved = false
                // Setting fragment makes a tap navigate to AdOverridesFragment through
                // PreferenceFragmentCompat's fragment handling instead of running a click
                // listener.
                fragment = AdOverridesFragment::class.java.name
            }.also { this.addPreference(it) }

            Preference(ctx).apply {
                title = "Pre-roll Ad Unit ID Override"
                summary = getPreRollOverrideValue()
                isIconSpaceReserved = false
                setOnPreferenceClickListener { preference ->
                    onPreRollOverrideClicked(ctx, this@apply, preference)
                }
            }.also { this.addPreference(it) }

            Preference(ctx).apply {
                title = "FLCPM Override"
                summary = getFlcpmOverrideValue()
                isIconSpaceReserved = false
                setOnPreferenceClickListener { preference ->
                    onFlcpmOverrideClicked(ctx, this@apply, preference)
                }
            }.also { this.addPreference(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs onCreatePreferences, so the picker row already exists by the time
        // the listener below is registered and can fire.
        super.onCreate(savedInstanceState)
        PreferencesStore.getSettingsPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener)
    }

    override fun onDestroy() {
        // Unregistering here pairs with onCreate so the listener does not keep calling
        // findPreference on a destroyed fragment.
        PreferencesStore.getSettingsPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener)
        super.onDestroy()
    }

    /**
     * Held in a field because SharedPreferences keeps listeners only weakly; an inline lambda
     * could be collected and stop firing. The initializer runs during construction, so the field
     * is set before onCreate registers it.
     */
    private val prefChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs: SharedPreferences, key: String? ->
        onGamUnitIdOverrideChanged(this, prefs, key)
    }

    /**
     * A few fields specific for this fragment
     */
    companion object {
        /**
         * Keys stored by this screen's switches, list and picker; DFP_GAM_UNIT_ID_OVERRIDE is
         * bound to no row here and is only matched in onGamUnitIdOverrideChanged.
         */
        private const val PREF_KEY_ENABLE_DFP_DIRECT_REQUEST = "pref_key_enable_dfp_direct_request"
        private const val PREF_KEY_ENABLE_AMAZON_APS_TEST_MODE = "pref_key_enable_amazon_aps_test_mode"
        private const val PREF_KEY_PERSISTENT_VIDEO_FREQUENCY_CAP_OVERRIDE = "pref_key_persistent_video_ad_frequency_cap_override"
        private const val PREF_KEY_ENABLE_DFP_DEBUG_MENU_IN_TOOLBAR = "pref_key_enable_dfp_debug_menu_in_toolbar"
        private const val PREF_KEY_AD_UNIT_ID_OVERRIDE_PICKER = "pref_key_ad_unit_id_override_picker"
        private const val DFP_GAM_UNIT_ID_OVERRIDE = "pref_key_gam_unit_id_override"

        // Backed by the settings preferences, created on first access
        var lastAdReportUrl: String? by DelegateFactory.lazyDelegate {
            with(PreferenceKey) {
                PreferencesStore.getSettingsPreferences().basicPreference("last_ad_report_url")
            }
        }

        private fun onAmazonTestModeChanged(ctx: Context, preference: Preference, newValue: Any?): Boolean {
            // A null or non-Boolean value counts as disabled; returning true accepts the change so
            // the switch stores it.
            val enabled = newValue as? Boolean ?: false
            AppRestarter.showRestartDialog(ctx, "Test mode ${if (enabled) "enabled" else "disabled"}")
            return true
        }

        private fun onFlintBaseUrlClicked(ctx: Context, preference: Preference, clicked: Preference): Boolean {
            // The lambda runs when FlintOverrides invokes it: it updates the row passed in, then
            // offers a restart, while the click itself returns true at once without waiting for
            // the dialog.
            FlintOverrides.showBaseUrlOverrideDialog(ctx) {
                preference.summary = FlintOverrides.baseUrl
                AppRestarter.showRestartDialog(ctx, "Flint base URL changed")
            }
            return true
        }

        private fun getAdOverrideValue(): String? {
            // Falls back to the label "(No override)" when no ad override is set; the order,
            // pre-roll and FLCPM getters follow the same pattern.
            return FlintOverrides.adOverride ?: "(No override)"
        }

        private fun onAdOverrideClicked(ctx: Context, preference: Preference, clicked: Preference): Boolean {
            FlintOverrides.showAdOverrideDialog(ctx) {
                preference.summary = getAdOverrideValue()
            }
            return true
        }

        private fun getOrderOverrideValue() = FlintOverrides.orderOverride ?: "(No override)"

        private fun onOrderOverrideClicked(ctx: Context, preference: Preference, clicked: Preference): Boolean {
            FlintOverrides.showOrderOverrideDialog(ctx) {
                preference.summary = getOrderOverrideValue()
            }
            return true
        }

        private fun getPreRollOverrideValue(): String? {
            return DfpUnitOverride.getPreRollOverride() ?: "(No override)"
        }

        private fun onPreRollOverrideClicked(ctx: Context, preference: Preference, clicked: Preference): Boolean {
            // As with the Flint dialogs, the summary is refreshed only in the callback, so the row
            // keeps its old text until the dialog reports back.
            DfpUnitOverride.showPreRollOverrideDialog(ctx) {
                preference.summary = getPreRollOverrideValue()
            }
            return true
        }

        private fun getFlcpmOverrideValue(): String? {
            return DfpUnitOverride.getFlcpmOverride() ?: "(No override)"
        }

        private fun onFlcpmOverrideClicked(ctx: Context, preference: Preference, clicked: Preference): Boolean {
            DfpUnitOverride.showFlcpmOverrideDialog(ctx) {
                preference.summary = getFlcpmOverrideValue()
            }
            return true
        }

        private fun onGamDebugMenuChanged(ctx: Context, preference: Preference, newValue: Any?): Boolean {
            // Mirrors onAmazonTestModeChanged: null or non-Boolean means disabled, and true
            // accepts the change.
            val enabled = newValue as? Boolean ?: false
            AppRestarter.showRestartDialog(ctx, "GAM debug menu ${if (enabled) "enabled" else "disabled"}")
            return true
        }

        private fun onGamUnitIdOverrideChanged(self: DebugSettingsFragment, preferences: SharedPreferences, iKey: String?) {
            // Called for every settings change; only DFP_GAM_UNIT_ID_OVERRIDE matters, and other
            // keys or a null key fall through the when and do nothing. The ?. skips the update if
            // the picker row cannot be found.
            when (iKey) {
                DFP_GAM_UNIT_ID_OVERRIDE -> self.findPreference<Preference>(PREF_KEY_AD_UNIT_ID_OVERRIDE_PICKER)?.summary =
                    DfpUnitOverride.getGamUnitId()
            }
        }
    }
}
