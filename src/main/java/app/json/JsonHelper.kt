package app.json

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import java.io.File
import java.io.InputStream

/** JSON to and from objects, strings, streams and files, with one shared Gson. */
object JsonHelper {
    @JvmField
    val gson: Gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson

    @JvmStatic
    fun gson(): Gson = gson

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    @JvmStatic
    fun serialize(value: Any?): String = toJson(value)

    /** The object in [json]; null when there is no json or the text is not JSON. */
    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = json?.let { try { gson.fromJson(it, type) } catch (e: JsonSyntaxException) { null } }

    @JvmStatic
    fun <T> fromJson(json: String?, type: TypeToken<T>): T? = json?.let { gson.fromJson(it, type.type) }

    @JvmStatic
    fun <T> readFromString(json: String?, type: TypeToken<T>): T? = fromJson(json, type)

    /** The list in [json]; an empty list when there is no json. */
    @JvmStatic
    fun <T> listFromJson(json: String?, type: TypeToken<out List<T>>): MutableList<T> =
        fromJson(json, type)?.toMutableList() ?: mutableListOf()

    @JvmStatic
    fun <T> fromJson(stream: InputStream?, type: Class<T>): T? = stream?.let { readFromStream(it, type) }

    @JvmStatic
    // JSON stored as text and read back with Cursor.getBlob ends in the cursor's NUL terminator.
    fun <T> fromJsonBytes(bytes: ByteArray?, type: Class<T>): T? = bytes?.let { fromJson(String(it, Charsets.UTF_8).trimEnd('\u0000'), type) }

    @JvmStatic
    fun <T> fromJson(bytes: ByteArray?, type: Class<T>): T? = fromJsonBytes(bytes, type)

    @JvmStatic
    fun <T> fromBytes(bytes: ByteArray?, type: Class<T>): T? = fromJsonBytes(bytes, type)

    @JvmStatic
    fun <T> fromBytes(bytes: ByteArray?, type: TypeToken<T>): T? = bytes?.let { fromJson(String(it, Charsets.UTF_8), type) }

    @JvmStatic
    fun <T> readFromStream(stream: InputStream, type: TypeToken<T>): T? =
        stream.bufferedReader().use { gson.fromJson(it, type.type) }

    @JvmStatic
    fun <T> readFromStream(stream: InputStream, type: Class<T>): T? =
        stream.bufferedReader().use { gson.fromJson(it, type) }

    @JvmStatic
    fun writeToFile(value: Any?, file: File) {
        file.bufferedWriter().use { gson.toJson(value, it) }
    }

    @JvmStatic
    fun <T> readFromFile(file: File, type: Class<T>): T? = file.bufferedReader().use { gson.fromJson(it, type) }

    @JvmStatic
    fun <T> readTypedFromFile(file: File, type: TypeToken<T>): T? = file.bufferedReader().use { gson.fromJson(it, type.type) }

    @JvmStatic
    fun <T> deserialize(bytes: ByteArray?, type: Class<T>): T? = fromJsonBytes(bytes, type)

    @JvmStatic
    fun <T> parse(stream: InputStream, type: TypeToken<T>): T? = readFromStream(stream, type)

    /** The JSON objects that follow one another in [stream], read one at a time as [type]. */
    @JvmStatic
    fun <T> fromJsonStreamingGson(stream: InputStream, type: TypeToken<T>): CloseableIterator<T> =
        JsonReaderIterator(JsonReader(stream.bufferedReader()).apply { isLenient = true }, gson, type)

    @JvmStatic
    fun <T> fromJsonStreaming(stream: InputStream, type: Class<T>): CloseableIterator<T> =
        fromJsonStreamingGson(stream, TypeToken.get(type))
}

fun <T> InputStream.fromJsonStreaming(type: Class<T>): CloseableIterator<T> = JsonHelper.fromJsonStreaming(this, type)

fun <T> fromJson(json: String?, type: Class<T>): T? = JsonHelper.fromJson(json, type)
