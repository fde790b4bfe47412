package settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.PreferencesStore

/**
 * Fragment for managing feature flags.
 * Provides preferences for toggling various features.
 */
class FeatureFlagsSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        val featureFlagsScreen = preferenceManager.createPreferenceScreen(context)

        addAlwaysAllowRotationFlag(context, featureFlagsScreen)
        addNglSnapScrollingFlag(context, featureFlagsScreen)
        addDetailViewHideOnScrollFlag(context, featureFlagsScreen)
        addVenetiaMagazineInfoSheetFlag(context, featureFlagsScreen)
        addVenetiaSubscriptionsFlag(context, featureFlagsScreen)

        // The Custom feeds and Legacy features sections are added to featureFlagsScreen after the
        // a0 call, unlike the flags above.
        a0(featureFlagsScreen)

        // Add settings sections
        addCustomFeedsSection(context, featureFlagsScreen)
        addLegacyFeaturesSection(context, featureFlagsScreen)
    }

    private fun addAlwaysAllowRotationFlag(context: android.content.Context, screen: PreferenceScreen) {
        val alwaysAllowRotationPref = CheckBoxPreference(context).apply {
            // The key and the false passed below must match isAlwaysAllowRotation, which reads the
            // same key with the same fallback.
            A0("pref_key_always_allow_rotation")
            M0("Always allow rotation")
            r0(false)
            y0(false)
        }
        screen.T0(alwaysAllowRotationPref)
    }

    private fun addNglSnapScrollingFlag(context: android.content.Context, screen: PreferenceScreen) {
        val nglSnapScrollingPref = CheckBoxPreference(context).apply {
            // Must match isNglSnapScrollingEnabled. Changing this flag triggers a restart dialog
            // via onNglSnapScrollToggled.
            A0("pref_key_enable_ngl_snap_scrolling")
            M0("Enable NGL snap-scrolling")
            r0(false)
            D0 { preference, newValue -> onNglSnapScrollToggled(context, preference, newValue) }
            y0(false)
        }
        screen.T0(nglSnapScrollingPref)
    }

    private fun addVenetiaMagazineInfoSheetFlag(context: android.content.Context, screen: PreferenceScreen) {
        val venetiaMagazineInfoSheetPref = CheckBoxPreference(context).apply {
            A0("pref_key_enable_venetia_magazine_info_sheet")
            M0("Enable Venetia Magazine Info Sheet")
            r0(false)
            y0(false)
        }
        screen.T0(venetiaMagazineInfoSheetPref)
    }

    private fun addVenetiaSubscriptionsFlag(context: android.content.Context, screen: PreferenceScreen) {
        val venetiaSubscriptionsPref = CheckBoxPreference(context).apply {
            A0("pref_key_enable_venetia_magazine_subscriptions")
            M0("Enable Venetia Magazine Subscriptions")
            r0(false)
            y0(false)
        }
        screen.T0(venetiaSubscriptionsPref)
    }

    private fun addDetailViewHideOnScrollFlag(context: android.content.Context, screen: PreferenceScreen) {
        val detailViewHideOnScrollPref = CheckBoxPreference(context).apply {
            A0("pref_key_enable_detail_view_hide_on_scroll")
            M0("Enable Detail View's hide bars on scroll")
            r0(false)
            y0(false)
        }
        screen.T0(detailViewHideOnScrollPref)
    }

    private fun addCustomFeedsSection(context: android.content.Context, screen: PreferenceScreen) {
        val customFeedsCategory = PreferenceCategory(context).apply {
            M0("Custom feeds")
            y0(false)
        }
        screen.T0(customFeedsCategory)

        val enableCustomFeeds = SwitchPreferenceCompat(context).apply {
            // This is the master key. isCustomFeedsTocEnabled checks it first, so switching it off
            // hides the TOC tab whatever the TOC checkbox holds.
            A0("pref_key_enable_custom_feeds_features")
            M0("Enable Custom Feeds")
            J0("(switch off to disable all Custom Feed features)")
            r0(false)
            D0 { preference, newValue -> onCustomFeedsToggled(context, preference, newValue) }
            y0(false)
        }
        customFeedsCategory.T0(enableCustomFeeds)

        val enableCustomFeedsToc = CheckBoxPreference(context).apply {
            // Read by isCustomFeedsTocEnabled with fallback true, and it only counts while the
            // Custom Feeds key is also true.
            A0("pref_key_show_custom_feeds_in_toc")
            M0("  ►  Show Custom Feeds tab in TOC")
            r0(true)
            D0 { preference, newValue -> onCustomFeedsTocToggled(context, preference, newValue) }
            y0(false)
        }
        customFeedsCategory.T0(enableCustomFeedsToc)

        // Receives the Custom Feeds switch key, the same key isCustomFeedsTocEnabled gates on.
        enableCustomFeedsToc.s0("pref_key_enable_custom_feeds_features")
    }

    private fun onNglSnapScrollToggled(context: Context, preference: Preference, newValue: Any?): Boolean {
        // newValue == true compares Any? with Boolean, so null or a non-Boolean value reads as
        // "disabled". Returns true whatever the user picks in the restart dialog.
        AppRestarter.showRestartDialog(context, "NGL snap-scrolling ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    private fun onCustomFeedsToggled(context: Context, preference: Preference, newValue: Any?): Boolean {
        AppRestarter.showRestartDialog(context, "Custom Feeds ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    private fun onCustomFeedsTocToggled(context: Context, preference: Preference, newValue: Any?): Boolean {
        AppRestarter.showRestartDialog(context, "Custom Feeds tab in TOC ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    private fun addLegacyFeaturesSection(context: android.content.Context, screen: PreferenceScreen) {
        val legacyFeaturesCategory = PreferenceCategory(context).apply {
            M0("Legacy features")
            y0(false)
        }
        screen.T0(legacyFeaturesCategory)

        val useLegacyCommentsSheet = CheckBoxPreference(context).apply {
            // Must match isLegacyCommentsSheetEnabled, which reads this key with fallback false.
            A0("pref_key_use_legacy_comments_sheet")
            M0("Use legacy Comments Sheet")
            r0(false)
            y0(false)
        }
        legacyFeaturesCategory.T0(useLegacyCommentsSheet)
    }

    /**
     * Utility object for checking feature flag states throughout the app
     */
    companion object FeatureFlags {

        /**
         * Each getter repeats the key and fallback used when its preference is built. Keep every
         * pair identical, or a fresh install and this screen will disagree.
         */
        fun isAlwaysAllowRotation(): Boolean {
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_always_allow_rotation", false)
        }

        fun isNglSnapScrollingEnabled(): Boolean {
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_enable_ngl_snap_scrolling", false)
        }

        fun isVenetiaInfoSheetEnabled(): Boolean {
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_enable_venetia_magazine_info_sheet", false)
        }

        fun isVenetiaSubscriptionsEnabled(): Boolean {
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_enable_venetia_magazine_subscriptions", false)
        }

        fun isDetailViewHideOnScroll(): Boolean {
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_enable_detail_view_hide_on_scroll", false)
        }

        fun isCustomFeedsEnabled(): Boolean {
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_enable_custom_feeds_features", false)
        }

        /**
         * Whether the Custom Feeds tab should be displayed in the TOC.
         */
        fun isCustomFeedsTocEnabled(): Boolean {
            // Gated on the master switch. With Custom Feeds off this is false even though the TOC
            // key's own fallback is true. With the switch on and nothing stored, it is true.
            return isCustomFeedsEnabled() &&
                PreferencesStore.getSettingsPreferences().getBoolean("pref_key_show_custom_feeds_in_toc", true)
        }

        /**
         * Whether to use the legacy comments sheet.
         */
        fun isLegacyCommentsSheetEnabled(): Boolean {
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_use_legacy_comments_sheet", false)
        }
    }
}
