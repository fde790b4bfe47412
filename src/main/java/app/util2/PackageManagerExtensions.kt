package app.util2

import android.content.pm.PackageManager

/**
 * True when [packageName] is installed and not disabled: its enabled setting is ENABLED, or DEFAULT with the
 * application's own enabled flag set.
 */
fun PackageManager.isPackageEnabled(packageName: String): Boolean {
    return try {
        when (getApplicationEnabledSetting(packageName)) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> getApplicationInfo(packageName, 0).enabled
            else -> false
        }
    } catch (e: IllegalArgumentException) {
        false
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
