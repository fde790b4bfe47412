// Stand-in for the ad identity (ATS) SDK's defaults (the SDK is not served by any registry).
package util

/** How long a stored envelope lives and how soon it may be refreshed when the placement sets neither (ms). */
object Status {
    const val minimumRefreshTime: Long = 60L * 60 * 1000
    const val expirationTime: Long = 15L * 24 * 60 * 60 * 1000
}
