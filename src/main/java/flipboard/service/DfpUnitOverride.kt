package flipboard.service

/**
 * Overrides of Google ad requests set from the debug settings, kept in the settings preferences.
 */
object DfpUnitOverride {
    private const val KEY_FLCPM_OVERRIDE = "pref_key_flcpm_override"

    /** The header-bidding price (FLCPM) to send instead of the winning bid's; null when none is set. */
    @JvmStatic
    fun getFlcpmOverride(): String? =
        PreferencesStore.getSettingsPreferences().getString(KEY_FLCPM_OVERRIDE, null)?.takeIf { it.isNotBlank() }
}
