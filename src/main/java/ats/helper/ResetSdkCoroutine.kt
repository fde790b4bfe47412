package ats.helper

import kotlinx.coroutines.CoroutineScope

internal class ResetSdkCoroutine {

    /**
     * Resets the SDK data by clearing persistent storage, Bloom filter cache,
     * local database, deal data, and identifier envelopes.
     */
    suspend operator fun invoke(scope: CoroutineScope) = with(AtsManagerHelper.instance) {
        // Null is passed when the context or its files directory is unavailable.
        retrieveDeviceStorage()?.deleteFile(
            getContext()?.filesDir?.absolutePath?.let { "$it/ats_on_device_selmemex.json/" }
        )
        retrieveDeviceStorage()?.deleteDirectory(
            "${getContext()?.filesDir?.absolutePath}/bloom_filters/"
        )
        // Each store is cleared independently; a service that is unavailable is skipped by the
        // safe call.
        retrieveBloomFilterService()?.clearCache()
        retrieveDatabase()?.clearAll()
        retrieveDealRepository()?.clearDeals()
        retrieveIdentifierService()?.clearEnvelopes()
    }
}
