package flipboard.service

/**
 * The contents of a file as read. A stale copy (older than the refetch interval) asks for a
 * refetch.
 */
class BytesFileEvent(val bytes: ByteArray, shouldScheduleRefetch: Boolean) : FileEvent(shouldScheduleRefetch)
