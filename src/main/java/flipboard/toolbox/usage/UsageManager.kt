package flipboard.toolbox.usage

import android.util.Log

/**
 * Queues submitted usage events and sends them as one batch (to the log; no analytics endpoint is
 * configured) when BATCH_SIZE events are queued or an event is submitted with sendNow.
 */
object UsageManager {

    private const val BATCH_SIZE = 20

    private val queue = ArrayList<UsageEvent>()

    fun submit(event: UsageEvent, sendNow: Boolean) {
        synchronized(queue) {
            queue.add(event)
            if (sendNow || queue.size >= BATCH_SIZE) {
                Log.d("usage", "sending ${queue.size} events: $queue")
                queue.clear()
            }
        }
    }

    /**
     * The version string sent with each batch: "<versionName>.<buildNumber>", marked when the build
     * is a debug or an internal one.
     */
    @JvmStatic
    fun constructAppVersionString(versionName: String, buildNumber: Int, isDebug: Boolean, isInternal: Boolean): String {
        val sb = StringBuilder(versionName).append('.').append(buildNumber)
        if (isDebug) sb.append("-debug")
        if (isInternal) sb.append("-internal")
        return sb.toString()
    }
}
