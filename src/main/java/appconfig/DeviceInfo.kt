/*
 * Describes the app build and the device as read-only values. DeviceInfoImpl only holds what its
 * caller passes in and works nothing out itself.
 */
package appconfig

/** What the app knows about itself and the device it runs on. */
interface DeviceInfo {
    val appName: String
    val versionName: String
    val versionCode: Int
    val osVersion: String
    val sdkInt: Int
    val manufacturer: String
    val model: String
    val isTablet: Boolean
    val isDebug: Boolean
    val isBeta: Boolean
}

/**
 * Each value is fixed when the object is built, so later changes on the device are not seen.
 */
class DeviceInfoImpl(
    override val appName: String,
    override val versionName: String,
    override val versionCode: Int,
    override val osVersion: String,
    override val sdkInt: Int,
    override val manufacturer: String,
    override val model: String,
    override val isTablet: Boolean,
    override val isDebug: Boolean,
    override val isBeta: Boolean,
) : DeviceInfo
