package ads

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import flipboard.service.FlipboardManager

/**
 * Where the device last was, for location-based topics and ad targeting: the last location the
 * system knows, read only when the user has granted location access.
 */
object LocationTopics {

    /** The last known location from the network or GPS provider; null without permission or fix. */
    val lastLocation: Location?
        get() {
            val context = FlipboardManager.instance.context
            val granted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                return null
            }
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            return try {
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } catch (e: SecurityException) {
                null
            }
        }

    /** Whether local content can be offered: the device has a location provider. */
    val isLocationFeatureAvailable: Boolean
        get() = FlipboardManager.instance.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    /** Asks for the location permission that local content needs, unless the app has it; [usageForAnalytics] is where it was asked. */
    fun checkAndRequestLocation(activity: flipboard.activities.FlipboardActivity, usageForAnalytics: String) {
        activity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            .subscribe { granted -> android.util.Log.d("LocationTopics", "location permission from $usageForAnalytics: $granted") }
    }
}
