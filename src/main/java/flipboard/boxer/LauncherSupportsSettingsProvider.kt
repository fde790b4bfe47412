/*
 * Reads "launcher_supports_settings" from the app's shared preferences, defaulting to false.
 * BoxerApplication.instance must already be set.
 */
package flipboard.boxer

import prefs.PreferenceKey

/**
 * Provides the preference-backed value of [BoxerApplication.launcherSupportSettings].
 */
object LauncherSupportsSettingsProvider: () -> PreferenceKey.Value<Boolean> {

    override fun invoke(): PreferenceKey.Value<Boolean> = PreferenceKey.booleanValue(
            BoxerApplication.instance.preferences, "launcher_supports_settings", false)
}
