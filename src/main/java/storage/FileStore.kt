package storage

import com.google.gson.reflect.TypeToken
import java.io.File

/** Writes values to files and reads them back. */
interface FileStore {
    fun writeFile(file: File, value: Any?)

    fun <T : Any> readFile(file: File, type: Class<T>): T?

    fun <T : Any> readFileWithType(file: File, type: TypeToken<T>): T?
}
