// Stand-in for the ad identity (ATS) SDK's callbacks (the SDK is not served by any registry).
package callbacks

import ats.helper.AtsError
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.Envelope

fun interface InitCallback {
    fun onComplete(success: Boolean, error: AtsError?)

    fun onResult(success: Boolean, error: AtsError?) = onComplete(success, error)
}

fun interface EnvelopeCallback {
    fun onComplete(envelope: Envelope?, error: AtsError?)
}

fun interface BloomSyncCallback {
    fun onComplete(status: BloomFilterSyncStatus?, error: AtsError?)
}

fun interface ErrorCallback {
    fun onError(error: AtsError)
}
