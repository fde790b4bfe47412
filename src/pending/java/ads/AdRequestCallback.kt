/*
 * Turns one Amazon TAM bid callback into a single emission on the given emitter: the response's
 * custom request parameters on success, or an empty map on failure, followed by completion either
 * way. Logging happens only when the ad log is enabled.
 */
package ads

import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import flipboard.service.AdRuntime
import flipboard.util.Logger
import io.reactivex.rxjava3.core.s_2

/**
 * DTBAdCallback implementation.
 */
class AdRequestCallback internal constructor(private val emitter: s_2<Map<String, Any?>>) : DTBAdCallback {

    override fun onSuccess(adResponse: DTBAdResponse) {
        val parameters = adResponse.defaultDisplayAdsRequestCustomParams
        val log = AdRuntime.log
        if (log.isEnabled) {
            Log.d(
                if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                "Amazon TAM request loaded, custom parameters: ${parameters.entries.joinToString { (key, value) -> "$key: $value" }}",
            )
        }
        emitter.onNext(parameters)
        emitter.onComplete()
    }

    override fun onFailure(adError: AdError) {
        val log = AdRuntime.log
        if (log.isEnabled) {
            Log.d(
                if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                "Amazon TAM request failed, error: ${adError.message}",
            )
        }
        // Failure still emits, with an empty map, so the subscriber gets a value rather than an
        // error.
        emitter.onNext(emptyMap())
        emitter.onComplete()
    }
}
