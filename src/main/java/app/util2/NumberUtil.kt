/*
 * Static helpers for Java callers that forward to Kotlin standard-library calls or JsonHelper,
 * reading typed values out of untyped maps with a fallback; none keeps state.
 */
package app.util2

import app.json.JsonHelper
import java.io.Closeable
import java.io.File
import java.io.IOException

object NumberUtil {
    /**
     * coerceIn throws IllegalArgumentException when min exceeds max; clamp(5f, 0f, 3f) gives 3f.
     */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    /** The map stored under [key], or an empty map when there is none. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<*, *>?, key: String?): Map<String, Any> = map?.get(key) as? Map<String, Any> ?: emptyMap()

    /**
     * A null map, a missing key, a stored null or a value of another type all give default.
     */
    @JvmStatic
    fun getBoolean(map: Map<*, *>?, key: String, default: Boolean): Boolean = map?.get(key) as? Boolean ?: default

    @JvmStatic
    fun getString(map: Map<*, *>?, key: String, default: String?): String? = map?.get(key) as? String ?: default

    @JvmStatic
    fun <T> toList(vararg items: T): List<T> = items.toList()

    @JvmStatic
    fun <T> listOf(items: Array<T>): List<T> = items.toList()

    @JvmStatic
    fun toJsonString(value: Any?): String = JsonHelper.toJson(value)

    @JvmStatic
    fun isNullOrEmpty(value: CharSequence?): Boolean = value.isNullOrEmpty()

    @JvmStatic
    fun isEmptyString(value: CharSequence?): Boolean = value.isNullOrEmpty()

    /**
     * Only IOException is swallowed, and a null closeable is skipped.
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // nothing to do
        }
    }

    /**
     * False when any part could not be deleted, though the rest may already be gone.
     */
    @JvmStatic
    fun deleteRecursively(file: File): Boolean = file.deleteRecursively()
}
