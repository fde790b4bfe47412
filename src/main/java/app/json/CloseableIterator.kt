package app.json

/**
 * Iteration may hold an open reader, so callers close it when done.
 */
interface CloseableIterator<T> : Iterator<T> {

    /**
     * Closes the underlying reader.
     */
    fun close()
}
