package app.json

import java.io.BufferedReader
import java.io.IOException
import java.util.NoSuchElementException

/**
 * Reads objects of type T from [reader].
 * The expectation is that each line in reader will contain a Json object.
 */
class BufferedJsonIterator<T>(
    private val reader: BufferedReader,
    private val type: Class<T>
) : CloseableIterator<T> {

    override fun close() = try { reader.close() } catch (e: IOException) {}

    override fun hasNext() = try {
        // Peeks one character and resets, so next still reads the whole line.
        reader.mark(1)
        (reader.read() > 0).also {
            reader.reset()
        }
    } catch (e: IOException) {
        false
    }

    override fun next(): T = try {
        // A line that parses to null ends iteration with NoSuchElementException, the same as a
        // read error.
        JsonHelper.fromJson(reader.readLine(), type)
                ?: throw NoSuchElementException()
    } catch (e: IOException) {
        throw NoSuchElementException()
    }
}
