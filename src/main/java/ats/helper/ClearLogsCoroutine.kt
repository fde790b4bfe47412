package ats.helper

import kotlinx.coroutines.CoroutineScope

internal class ClearLogsCoroutine {

    /**
     * Clears all locally stored logs by deleting the log directory
     * from the SDK's device storage.
     */
    suspend operator fun invoke(scope: CoroutineScope) = with(AtsManagerHelper.instance) {
        // Nothing is deleted when device storage is unavailable.
        retrieveDeviceStorage()?.deleteDirectory(
            "${getContext()?.filesDir?.absolutePath}/logs/"
        )
    }
}
