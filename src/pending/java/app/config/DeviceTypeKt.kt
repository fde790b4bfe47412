/*
 * Returns j_2.OTT when the package manager reports the leanback system feature, and j_2.MOBILE
 * otherwise.
 */
package app.config

import android.content.Context
import android.content.pm.PackageManager
import jk.j_2

fun Context.getDeviceType(): j_2 {
    return when {
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> j_2.OTT
        else -> j_2.MOBILE
    }
}
