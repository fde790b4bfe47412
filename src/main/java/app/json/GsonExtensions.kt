/*
 * Helpers for JSON conversion, where toList drains a CloseableIterator and closes it even when
 * reading throws.
 */
package app.json

import com.google.gson.GsonBuilder

fun Any?.toJson() = JsonHelper.toJson(this)

fun <T> CloseableIterator<T>.toList(): List<T> {
    try {
        return asSequence().toList()
    } finally {
        close()
    }
}

private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

fun Any.toGsonJson() = gson.toJson(this)
