package flipboard.io

import flipboard.model.RequestLogEntry
import okhttp3.Interceptor
import java.io.IOException

/**
 * Keeps the latest HTTP requests of the app's client (its interceptor sees each one), for the
 * issue reports that attach them.
 */
class RequestLogger {
    private val entries = ArrayDeque<RequestLogEntry>()

    /** The requests kept, oldest first. */
    fun getEntries(): List<RequestLogEntry> = synchronized(entries) { entries.toList() }

    fun createInterceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val start = System.currentTimeMillis()
        try {
            chain.proceed(request).also { add(RequestLogEntry(start, request.method, request.url.toString(), it.code, System.currentTimeMillis() - start)) }
        } catch (e: IOException) {
            add(RequestLogEntry(start, request.method, request.url.toString(), 0, System.currentTimeMillis() - start, e.toString()))
            throw e
        }
    }

    private fun add(entry: RequestLogEntry) = synchronized(entries) {
        entries.addLast(entry)
        if (entries.size > MAX_ENTRIES) entries.removeFirst()
    }

    companion object {
        const val MAX_ENTRIES = 500
    }
}
