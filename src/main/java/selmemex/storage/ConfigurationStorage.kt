/*
 * Persists an on-device Configuration as JSON in the app's private file storage, reads it back,
 * and deletes files or directories by path. saveConfiguration encodes with the default Json and
 * writes one fixed file name, and loadConfiguration decodes that same file, so both names must
 * stay equal. Both run on the IO dispatcher and catch every exception after logging it, so callers
 * only ever see null from a failed load and nothing from a failed save.
 */
package selmemex.storage

import android.content.Context
import com.selmemex.ats.model.Configuration
import logging.Logger
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * ConfigurationStorage is used for storing, loading and deleting data about ATS on-device configuration.
 * */
public open class ConfigurationStorage(public val context: Context) {

    public fun deleteFile(path: String?) {
        // A null path does nothing, and the Boolean result of delete is dropped, so a failed
        // delete goes unnoticed.
        path?.let { File(it).delete() }
    }

    public fun deleteDirectory(path: String?) {
        // Removes the directory together with everything inside it; a null path is a no-op.
        path?.let { File(it).deleteRecursively() }
    }

    /**
     * Loads [Configuration] which represents on-device configuration, from the storage if it has been previously saved.
     *
     * @return [Configuration] on-device configuration.
     * If any error occurs during the loading process, null is returned and an error will be logged.
     */
    internal open suspend fun loadConfiguration(): Configuration? {
        // Assigned inside the withContext block, which finishes before the return, so the caller
        // gets the decoded value or null.
        var configuration: Configuration? = null
        withContext(Dispatchers.IO) {
            var fileInputStream: FileInputStream? = null
            var inputStreamReader: InputStreamReader? = null
            var bufferedReader: BufferedReader? = null
            try {
                fileInputStream = context.openFileInput("ats_on_device_selmemex.json")
                inputStreamReader = InputStreamReader(fileInputStream)
                bufferedReader = BufferedReader(inputStreamReader)
                val sb = StringBuilder()
                // Only the first line is read, which works because the default Json encoder in
                // saveConfiguration writes a single line. An empty file makes readLine return
                // null, which fails this non-null assignment and lands in the generic catch, so
                // null is returned.
                val line: String = bufferedReader.readLine()
                for (character in line) {
                    sb.append(character)
                }
                val json = Json {
                    // Stored fields that Configuration does not declare are skipped instead of
                    // failing the decode.
                    ignoreUnknownKeys = true
                }
                configuration = json.decodeFromString<Configuration>(sb.toString())
            } catch (e: FileNotFoundException) {
                Logger.info(
                    this,
                    "Configuration file not found because SDK is started for the first time."
                )
            } catch (e: IOException) {
                Logger.error(
                    this,
                    "Error reading stored configuration."
                )
            } catch (e: Exception) {
                Logger.error(
                    this,
                    "Configuration reading failed."
                )
            } finally {
                fileInputStream?.close()
                inputStreamReader?.close()
                bufferedReader?.close()
            }
        }
        return configuration
    }

    /**
     * Store the on-device configuration in the storage, encoded as a string converted from [Configuration].
     *
     * @param configuration on-device configuration represented as [Configuration].
     */
    internal suspend fun saveConfiguration(
        configuration: Configuration
    ) {
        withContext(Dispatchers.IO) {
            var fileOutputStream: FileOutputStream? = null
            try {
                val encodedConfiguration =
                    Json.encodeToString<Configuration>(configuration).toByteArray()

                // MODE_PRIVATE replaces any existing file rather than appending, so each save
                // holds exactly one configuration.
                fileOutputStream = context.openFileOutput("ats_on_device_selmemex.json", Context.MODE_PRIVATE)
                fileOutputStream.write(encodedConfiguration)
                Logger.info(
                    this,
                    "Configuration stored successfully."
                )
            } catch (e: Exception) {
                Logger.error(
                    this,
                    "Configuration saving failed."
                )
            } finally {
                fileOutputStream?.close()
            }
        }
    }
}
