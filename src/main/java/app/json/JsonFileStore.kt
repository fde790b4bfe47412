/*
 * FileStore that delegates to JsonHelper and returns null for a missing file instead of reading
 * it.
 */
package app.json

import com.google.gson.reflect.TypeToken

import java.io.File

import storage.FileStore

class JsonFileStore : FileStore {

  override fun writeFile(file: File, value: Any?) {
    JsonHelper.writeToFile(value, file)
  }

  /**
   * An absent file yields null without calling JsonHelper.
   */
  override fun <T: Any> readFile(file: File, type: Class<T>): T? =
          if (file.exists()) JsonHelper.readFromFile(file, type) else null

  override fun <T : Any> readFileWithType(file: File, type: TypeToken<T>): T? =
          if (file.exists()) JsonHelper.readTypedFromFile(file, type) else null
}
