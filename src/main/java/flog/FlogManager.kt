package flog

/**
 * The switch of the app's FLogs, the debug logs that the internal tools' "Debug Logs" screen turns on or off.
 */
class FlogManager {
    var isEnabled = false
        private set

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    companion object {
        val instance = FlogManager()
    }
}
