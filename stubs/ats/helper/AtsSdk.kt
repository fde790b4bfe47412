// Stand-in for the parts of the ad identity (ATS) SDK that its helper (src/main/java/ats/helper) calls and the
// first commit does not hold (the SDK is not served by any registry): its error type, the holder of the
// placement configuration (fetched from the config server, kept on the device), the process lifecycle observer
// and the deal bloom-filter sync run.
package ats.helper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import network.ApiClient
import preferences.PreferenceStore
import selmemex.storage.ConfigurationStorage

data class AtsError(val message: String?)

/** Holds the placement configuration: [validateAppId] fetches it from the config server, else the stored one is used. */
internal open class AtsSdkHolder(
    private val apiClient: ApiClient,
    private val storage: ConfigurationStorage?,
    private val preferenceStore: PreferenceStore?,
) {
    @Volatile
    private var config: Configuration? = null

    fun getConfig(): Configuration? = config
    fun configuration(): Configuration? = config
    fun getConfiguration(): Configuration? = config
    fun setConfig(configuration: Configuration?) {
        config = configuration
    }

    /** True when the config server knows the placement (its configuration is then kept); else the stored one is loaded. */
    open suspend fun validateAppId(): Boolean {
        val fetched = runCatching { apiClient.get("config") }.getOrNull()
        if (fetched?.isSuccessful == true && fetched.body != null) {
            val configuration = json.decodeFromString(Configuration.serializer(), fetched.body)
            config = configuration
            storage?.saveConfiguration(configuration)
            return true
        }
        if (config == null) config = storage?.loadConfiguration()
        return false
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}

/** Follows the app's process: the SDK counts as paused while the app is in the background. */
internal class SdkHelper : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) = AtsManagerHelper.setPaused(false)
    override fun onStop(owner: LifecycleOwner) = AtsManagerHelper.setPaused(true)
}

/** One bloom-filter sync: the filters, then the deal ids; the waiting callbacks get the result. */
internal class BloomSyncCoroutine(private val callback: callbacks.BloomSyncCallback?) {
    suspend operator fun invoke(scope: CoroutineScope) = with(AtsManagerHelper) {
        checkBloomFilterRefresh()
        // A failed deal-id sync has already answered the callbacks with its error.
        if (checkFullSyncNeeded()) finishBloomSync(BloomFilterSyncStatus.FULL)
    }
}
