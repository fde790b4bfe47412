package sso

import android.content.Context

/**
 * Stand-in for the check whether Google's Smart Lock for Passwords (the saved sign-in credentials of Google
 * Play services) can be used on this device. The device here has no Google Play services, so it cannot,
 * unless [available] is set (by a test's own call).
 */
object SocialHelperFactory {
    @JvmStatic
    var available = false

    @JvmStatic
    fun isAvailable(context: Context): Boolean = available
}
