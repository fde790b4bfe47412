package flipboard.service

/**
 * Generic file contents event, which may have one of several types.
 */
sealed class FileEvent(private val shouldScheduleRefetch: Boolean)
