package ats.helper

import com.selmemex.ats.model.LREvent
import logging.Logger
import kotlinx.coroutines.CoroutineScope

internal class SyncAfterLoadCoroutine {

    /**
     * Executes post-load synchronization by evaluating whether Bloom filters should be refreshed
     * and whether a full sync is needed. Emits the appropriate synchronization event
     * based on the evaluation results.
     *
     * @throws Exception If any unexpected error occurs during the synchronization process.
     */
    suspend operator fun invoke(scope: CoroutineScope): Unit = with(AtsManagerHelper.instance) {
        val shouldRefreshBloomFilters = checkBloomFilterRefresh()
        Logger.debug(scope, "Should refresh bloom filters: $shouldRefreshBloomFilters")

        if (shouldRefreshBloomFilters) {
            // A null config service or configuration counts as automatic sync disabled, so the
            // event is emitted instead.
            if (retrieveConfigService()?.getConfiguration()?.syncConfiguration?.isAutomaticSyncEnabled == true) {
                syncBloomFilters(null)
            } else {
                emitEventOf(LREvent.SHOULD_SYNCHRONIZE)
            }
        } else {
            // checkApiKey is only evaluated when checkFullSyncNeeded returns false.
            if (checkFullSyncNeeded() || checkApiKey()) {
                emitEventOf(LREvent.SYNC_FULL)
            }
        }
    }
}
