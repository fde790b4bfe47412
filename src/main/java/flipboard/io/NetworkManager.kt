package flipboard.io

import android.content.Context
import android.os.PowerManager
import android.net.ConnectivityManager
import okhttp3.OkHttpClient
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
    val httpClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    fun okHttp(): OkHttpClient = httpClient

    /**
     * Names this run of the app in the requests it sends ("jobid"), so the server can tell
     * requests of one run apart from those of another.
     */
    val jobId: String = UUID.randomUUID().toString()

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    /**
     * True when the user turned Data Saver on and the active network is metered: background data
     * should then not be fetched.
     */
    fun isDataRestricted(): Boolean = connectivityManager.isActiveNetworkMetered &&
        connectivityManager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED

    /**
     * Downloads that can wait (remote files, prefetches) are held back while data is restricted.
     */
    fun isDownloadRestricted(): Boolean = isDataRestricted()

    /**
     * True while the device's battery saver is on.
     */
    fun isPowerSaveMode(): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
}
