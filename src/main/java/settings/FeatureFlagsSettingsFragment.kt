/*
 * Builds a developer screen of boolean flags stored in the "flipboard_settings" file: five
 * top-level checkboxes, then a Custom feeds category with a master switch and a dependent TOC
 * checkbox, then a Legacy features category. Three toggles call AppRestarter.showRestartDialog
 * with a message naming the new state when they change. The FeatureFlags companion reads flags by
 * key through PreferencesStore.getSettingsPreferences. For every key this screen also shows, the
 * getter's fallback equals the default the item declares.
 */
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
        // Set first so that every item below saves into this named file rather than the default
        // preferences file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        val featureFlagsScreen = preferenceManager.createPreferenceScreen(context)

        // Rows appear in the order of these calls, not in the order the add methods are declared
        // below.
        addAlwaysAllowRotationFlag(context, featureFlagsScreen)
        addNglSnapScrollingFlag(context, featureFlagsScreen)
        addDetailViewHideOnScrollFlag(context, featureFlagsScreen)
        addVenetiaMagazineInfoSheetFlag(context, featureFlagsScreen)
        addVenetiaSubscriptionsFlag(context, featureFlagsScreen)

        // The Custom feeds and Legacy features sections are added to featureFlagsScreen after the
        // screen is set, unlike the flags above.
        preferenceScreen = featureFlagsScreen

        // Add settings sections
        addCustomFeedsSection(context, featureFlagsScreen)
        addLegacyFeaturesSection(context, featureFlagsScreen)
    }

    private fun addAlwaysAllowRotationFlag(context: android.content.Context, screen: PreferenceScreen) {
        val alwaysAllowRotationPref = CheckBoxPreference(context).apply {
            // This key must match the one isAlwaysAllowRotation reads; a mismatch in either place
            // leaves the getter on its false fallback.
            setKey("pref_key_always_allow_rotation")
            setTitle("Always allow rotation")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        screen.addPreference(alwaysAllowRotationPref)
    }

    private fun addNglSnapScrollingFlag(context: android.content.Context, screen: PreferenceScreen) {
        val nglSnapScrollingPref = CheckBoxPreference(context).apply {
            setKey("pref_key_enable_ngl_snap_scrolling")
            setTitle("Enable NGL snap-scrolling")
            setDefaultValue(false)
            // The change listener runs before the new value is saved, and its true result lets the
            // checkbox store it.
            setOnPreferenceChangeListener { preference, newValue -> onNglSnapScrollToggled(context, preference, newValue) }
            setIconSpaceReserved(false)
        }
        screen.addPreference(nglSnapScrollingPref)
    }

    private fun addVenetiaMagazineInfoSheetFlag(context: android.content.Context, screen: PreferenceScreen) {
        val venetiaMagazineInfoSheetPref = CheckBoxPreference(context).apply {
            setKey("pref_key_enable_venetia_magazine_info_sheet")
            setTitle("Enable Venetia Magazine Info Sheet")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        screen.addPreference(venetiaMagazineInfoSheetPref)
    }

    private fun addVenetiaSubscriptionsFlag(context: android.content.Context, screen: PreferenceScreen) {
        val venetiaSubscriptionsPref = CheckBoxPreference(context).apply {
            setKey("pref_key_enable_venetia_magazine_subscriptions")
            setTitle("Enable Venetia Magazine Subscriptions")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        screen.addPreference(venetiaSubscriptionsPref)
    }

    private fun addDetailViewHideOnScrollFlag(context: android.content.Context, screen: PreferenceScreen) {
        val detailViewHideOnScrollPref = CheckBoxPreference(context).apply {
            setKey("pref_key_enable_detail_view_hide_on_scroll")
            setTitle("Enable Detail View's hide bars on scroll")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        screen.addPreference(detailViewHideOnScrollPref)
    }

    private fun addCustomFeedsSection(context: android.content.Context, screen: PreferenceScreen) {
        val customFeedsCategory = PreferenceCategory(context).apply {
            setTitle("Custom feeds")
            setIconSpaceReserved(false)
        }
        screen.addPreference(customFeedsCategory)

        val enableCustomFeeds = SwitchPreferenceCompat(context).apply {
            // This key string is shared with setDependency below and with isCustomFeedsEnabled, so
            // all three must change together.
            setKey("pref_key_enable_custom_feeds_features")
            setTitle("Enable Custom Feeds")
            setSummary("(switch off to disable all Custom Feed features)")
            setDefaultValue(false)
            setOnPreferenceChangeListener { preference, newValue -> onCustomFeedsToggled(context, preference, newValue) }
            setIconSpaceReserved(false)
        }
        customFeedsCategory.addPreference(enableCustomFeeds)

        val enableCustomFeedsToc = CheckBoxPreference(context).apply {
            setKey("pref_key_show_custom_feeds_in_toc")
            setTitle("  ►  Show Custom Feeds tab in TOC")
            // Defaults to true, unlike the other flags, and isCustomFeedsTocEnabled falls back to
            // true to match.
            setDefaultValue(true)
            setOnPreferenceChangeListener { preference, newValue -> onCustomFeedsTocToggled(context, preference, newValue) }
            setIconSpaceReserved(false)
        }
        customFeedsCategory.addPreference(enableCustomFeedsToc)

        // Set once both items are in the hierarchy so the key can be found; while the switch is
        // off the TOC checkbox is shown disabled, but its own stored value is kept.
        enableCustomFeedsToc.setDependency("pref_key_enable_custom_feeds_features")
    }

    private fun onNglSnapScrollToggled(context: Context, preference: Preference, newValue: Any?): Boolean {
        // newValue == true is false for null or any non-Boolean value, so such a value is reported
        // as "disabled".
        AppRestarter.showRestartDialog(context, "NGL snap-scrolling ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    private fun onCustomFeedsToggled(context: Context, preference: Preference, newValue: Any?): Boolean {
        // Uses the same message pattern as the snap-scrolling handler; returning true accepts and
        // saves the change.
        AppRestarter.showRestartDialog(context, "Custom Feeds ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    private fun onCustomFeedsTocToggled(context: Context, preference: Preference, newValue: Any?): Boolean {
        // Fires only when the TOC checkbox is enabled, which requires the Custom Feeds switch to
        // be on.
        AppRestarter.showRestartDialog(context, "Custom Feeds tab in TOC ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    private fun addLegacyFeaturesSection(context: android.content.Context, screen: PreferenceScreen) {
        val legacyFeaturesCategory = PreferenceCategory(context).apply {
            setTitle("Legacy features")
            setIconSpaceReserved(false)
        }
        screen.addPreference(legacyFeaturesCategory)

        val useLegacyCommentsSheet = CheckBoxPreference(context).apply {
            // Read by isLegacyCommentsSheetEnabled with the same false default.
            setKey("pref_key_use_legacy_comments_sheet")
            setTitle("Use legacy Comments Sheet")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }
        legacyFeaturesCategory.addPreference(useLegacyCommentsSheet)
    }

    /**
     * Utility object for checking feature flag states throughout the app
     */
    companion object FeatureFlags {

        /**
         * Each getter reads the stored value on every call rather than keeping a copy, so a change
         * made on this screen is seen by the next call.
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

        /**
         * No item on this screen uses this key, so the value here is false unless something
         * outside this screen has stored it.
         */
        fun isSmartMagazinesEnabled(): Boolean {
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_enable_smart_magazines", false)
        }

        fun isCustomFeedsEnabled(): Boolean {
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_enable_custom_feeds_features", false)
        }

        /**
         * Whether the Custom Feeds tab should be displayed in the TOC.
         */
        fun isCustomFeedsTocEnabled(): Boolean {
            // The && short-circuits: with custom feeds off, the TOC key is not read and the result
            // is false. With feeds on and the TOC flag never set, the result is true.
            return isCustomFeedsEnabled() &&
                PreferencesStore.getSettingsPreferences().getBoolean("pref_key_show_custom_feeds_in_toc", true)
        }

        /**
         * Whether an item opened in a custom tab also gets its card over its section.
         */
        fun isEnabled(): Boolean {
            // Reads "pref_key_enable_custom_tabs_item_card", a key that no item on this screen
            // writes, so with nothing stored the result is false.
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_enable_custom_tabs_item_card", false)
        }

        /**
         * Whether to use the legacy comments sheet.
         */
        fun isLegacyCommentsSheetEnabled(): Boolean {
            // The key and the false default match the "Use legacy Comments Sheet" checkbox.
            return PreferencesStore.getSettingsPreferences()
                .getBoolean("pref_key_use_legacy_comments_sheet", false)
        }

        /**
         * Whether a profile's flip view opens no section menu (its own header holds the profile's actions).
         */
        val hideProfileMenu: Boolean
            get() = PreferencesStore.getSettingsPreferences().getBoolean("pref_key_hide_profile_menu", false)
    }
}
