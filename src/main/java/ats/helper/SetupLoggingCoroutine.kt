package ats.helper

import kotlinx.coroutines.CoroutineScope

internal class SetupLoggingCoroutine {

    /**
     * Prepares file-based logging for the SDK by deleting any existing
     * "/logs/" directory in the app's file storage.
     */
    suspend operator fun invoke(scope: CoroutineScope) = with(AtsManagerHelper.instance) {
        // Logs left by earlier runs are removed whenever logging is set up.
        retrieveDeviceStorage()?.deleteDirectory(
            "${getContext()?.filesDir?.absolutePath}/logs/"
        )
    }
}
