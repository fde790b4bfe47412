package flipboard.io

import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager
import flipboard.service.settingsPreferences
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.UUID

/**
 * The app's view of the network: whether it is connected, whether the system restricts data
 * (Data Saver on a metered network), and the one OkHttp client all requests share.
 */
class NetworkManager(private val context: Context) {

    private val connectivityManager: ConnectivityManager
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The shared client; API clients build on it with newBuilder() so they share its pool.
     */
    val httpClient: OkHttpClient by lazy { OkHttpClient.Builder().addInterceptor(requestLogger.createInterceptor()).build() }

    /** The latest requests of [httpClient] (and of the clients built on it). */
    val requestLogger = RequestLogger()

    fun okHttp(): OkHttpClient = httpClient

    /** The network's comings and goings: a [ConnectedEvent] when one is available, a [ConnectivityEvent] when it is lost. */
    val events: app.rx.EventBus<ConnectivityEvent> by lazy {
        app.rx.EventBus<ConnectivityEvent>().also { bus ->
            connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) = bus.post(ConnectedEvent())
                override fun onLost(network: android.net.Network) = bus.post(ConnectivityEvent())
            })
        }
    }

    /** The body of [response] as text, read whole (which closes it). */
    fun readBody(response: Response): String? = response.body?.string()

    /**
     * Names this run of the app in the requests it sends ("jobid"), so the server can tell
     * requests of one run apart from those of another.
     */
    val jobId: String = UUID.randomUUID().toString()

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    @Suppress("DEPRECATION")
    fun isWifi(): Boolean = connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI

    /** The kind of the active network ("WIFI", "MOBILE", ...), or null without one. */
    @Suppress("DEPRECATION")
    fun getNetworkType(): String? = connectivityManager.activeNetworkInfo?.typeName

    /**
     * True when the user turned Data Saver on and the active network is metered: background data
     * should then not be fetched.
     */
    fun isDataRestricted(): Boolean = connectivityManager.isActiveNetworkMetered &&
        connectivityManager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED

    /**
     * How the app may use mobile data, as the user chose it in the settings: "enabled",
     * "ondemand_video_only" (no videos), "ondemand" (nothing loaded unasked) or "disabled".
     */
    fun getMobileDataSetting(): String = settingsPreferences.getString(KEY_MOBILE_DATA, MOBILE_DATA_ENABLED) ?: MOBILE_DATA_ENABLED

    fun setMobileDataSetting(value: String) {
        settingsPreferences.edit().putString(KEY_MOBILE_DATA, value).apply()
    }

    /**
     * On a metered (mobile) network.
     */
    fun isMetered(): Boolean = connectivityManager.isActiveNetworkMetered

    /**
     * Network use is paused: on mobile data that the user turned off for the app.
     */
    val isPaused: Boolean
        get() = isMetered() && getMobileDataSetting() == "disabled"

    val isNetworkAvailable: Boolean
        get() = isConnected() && !isPaused

    /** Whether the device has a connected network. */
    val isOnline: Boolean
        get() = isConnected()

    /**
     * On mobile data set to "on-demand": feeds are not refreshed unasked.
     */
    val isMobileDataOnDemand: Boolean
        get() = isMetered() && getMobileDataSetting() == "ondemand"

    /**
     * Videos are not played unasked: on mobile data with any setting but "enabled".
     */
    fun isRestricted(): Boolean = isMetered() && getMobileDataSetting() != MOBILE_DATA_ENABLED

    /**
     * Background downloads should wait: the system restricts data or mobile data is turned off.
     */
    fun isDownloadRestricted(): Boolean = isDataRestricted() || isPaused

    fun isPowerSaveMode(): Boolean = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode

    /** The kind of the active network, as ad requests report it: "wifi", "mobile" or "none". */
    fun connectionType(): String {
        val info = connectivityManager.activeNetworkInfo
        return when {
            info == null || !info.isConnected -> "none"
            info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_ETHERNET -> "wifi"
            info.type == ConnectivityManager.TYPE_MOBILE -> "mobile"
            else -> "none"
        }
    }

    companion object {
        /** A builder for a request of the app's client. */
        @JvmStatic
        fun newRequestBuilder(): Request.Builder = Request.Builder()

        const val KEY_MOBILE_DATA = "mobile_data"
        const val MOBILE_DATA_ENABLED = "enabled"
    }
}
