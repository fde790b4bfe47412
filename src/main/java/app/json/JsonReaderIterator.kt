package app.json

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

import java.io.IOException

/**
 * Reads consecutive JSON objects of type T from [reader] while the next token
 * is the start of an object.
 */
class JsonReaderIterator<T>(
    private val reader: JsonReader,
    private val gson: Gson,
    private val typeToken: TypeToken<T>
) : CloseableIterator<T> {
    private var closed = false

    override fun close() = try {
        // The flag is set before closing, so hasNext is false even if close throws.
        closed = true
        reader.close()
    } catch (e: IOException) {
        // Ignore, nothing to do.
    }

    /**
     * False at anything but an object start, such as an array end or document end.
     */
    override fun hasNext(): Boolean = try {
        !closed && JsonToken.BEGIN_OBJECT == reader.peek()
    } catch (e: IOException) {
        false
    }

    override fun next(): T = gson.fromJson(reader, typeToken)
}
