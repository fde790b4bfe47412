package ats.helper

import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import logging.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import callbacks.InitCallback

internal class LoadSdkCoroutine(
    private val callback: InitCallback
) {

    /**
     * Requests the ATS SDK to load and initialize services, validate consent,
     * and emit appropriate status events.
     *
     * If the SDK is already initializing or disabled, appropriate callbacks and logs are handled.
     * A cancellation is only logged; any other failure sets the SDK status to `ERROR`
     * and is reported through the callback.
     */
    suspend operator fun invoke(scope: CoroutineScope): Unit = with(AtsManagerHelper.instance) {
        try {
            // A disabled SDK reports failure, emits DISABLED and cancels all jobs without loading.
            if (retrieveSdkStatus() == SdkStatus.DISABLED) {
                callback.onResult(
                    false,
                    AtsError("Initialization is not possible, because SDK is disabled.")
                )
                Logger.error(scope, "Initialization is not possible, because SDK is disabled.")
                emitEventOf(LREvent.DISABLED)
                cancelAllJobs()
                return
            }

            // Rejects a concurrent load without changing the status that the running load owns.
            if (retrieveSdkStatus() == SdkStatus.LOADING) {
                callback.onResult(false, AtsError("SDK is already initializing"))
                return
            }

            withContext(Dispatchers.IO) { CheckConsentCoroutine()(this) }
            // A failure in the sync step below is only logged, because completion has already been
            // reported through this same callback.
            notifyInitComplete(callback)
            try {
                withContext(Dispatchers.IO) { SyncAfterLoadCoroutine()(this) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.error(scope, e.localizedMessage)
            }
        } catch (e: CancellationException) {
            Logger.info(scope, "Fetching configuration has been canceled.")
        } catch (e: Exception) {
            Logger.error(scope, e.localizedMessage)
            setSdkStatus(SdkStatus.ERROR)
            // localizedMessage can be null, so a fallback text is used.
            callback.onResult(
                false,
                AtsError(e.localizedMessage ?: "Unknown error occurred!")
            )
        }
    }
}
