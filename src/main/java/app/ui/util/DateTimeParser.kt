/*
 * Converts an ISO-8601 instant string to epoch milliseconds, giving 0 for null or unparseable
 * input.
 */
package app.ui.util

import java.time.Instant

object DateTimeParser {

    fun parseToEpochMillis(dateTimeString: String?): Long {
        if (dateTimeString == null) return 0L
        try {
            return Instant.parse(dateTimeString).toEpochMilli()
        } catch (e: Throwable) {}
        return 0L
    }
}
