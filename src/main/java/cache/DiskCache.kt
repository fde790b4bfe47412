package cache

import com.google.gson.reflect.TypeToken
import storage.FileStore
import java.io.File
import java.net.URLEncoder

/**
 * Values kept on disk, one file per key in [dir], written and read by [store]. A key that was
 * never stored, or was removed, reads as null.
 */
class DiskCache(private val dir: File, private val store: FileStore) {

    /** Keys are section ids and the like ("flipboard/topic%2Fnews"), so they are encoded into a file name. */
    private fun fileFor(key: String): File = File(dir, URLEncoder.encode(key, "UTF-8"))

    fun <T : Any> get(key: String, type: Class<T>): T? = store.readFile(fileFor(key), type)

    fun <T : Any> get(key: String, type: TypeToken<T>): T? = store.readFileWithType(fileFor(key), type)

    fun put(key: String, value: Any?) {
        dir.mkdirs()
        store.writeFile(fileFor(key), value)
    }

    fun remove(key: String) {
        fileFor(key).delete()
    }

    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
