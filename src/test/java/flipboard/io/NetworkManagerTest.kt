/*
 * Sets the active network through the Robolectric connectivity shadow and checks how each mobile
 * data setting changes what NetworkManager reports. The settings preferences are cleared first, so
 * the setting starts at enabled.
 */
package flipboard.io

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import flipboard.service.settingsPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkManagerTest {

    @Test
    fun mobileDataSettingHoldsBackWhatItNamesOnlyOnMobileData() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        settingsPreferences.edit().clear().commit()
        val network = NetworkManager(context)
        // Each call replaces the active network with a connected one of the given type, so later
        // checks read the newest type.
        fun on(type: Int) = connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        )

        on(ConnectivityManager.TYPE_MOBILE)
        assertEquals("enabled", network.getMobileDataSetting())
        assertTrue(network.isNetworkAvailable)
        assertFalse(network.isRestricted())

        // On demand restricts downloads but does not pause them.
        network.setMobileDataSetting("ondemand")
        assertTrue(network.isMobileDataOnDemand)
        assertTrue(network.isRestricted())
        assertFalse(network.isPaused)

        // Disabled pauses the network and makes it count as unavailable, while on mobile data.
        network.setMobileDataSetting("disabled")
        assertTrue(network.isPaused)
        assertFalse(network.isNetworkAvailable)
        assertTrue(network.isDownloadRestricted())

        // On Wi-Fi the mobile data setting holds nothing back.
        on(ConnectivityManager.TYPE_WIFI)
        assertFalse(network.isPaused)
        assertFalse(network.isRestricted())
        assertTrue(network.isNetworkAvailable)
    }
}
