/*
 * Serves the user's picked categories through a read-only content provider.
 */
package flipboard.boxer.remote

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import flipboard.boxer.settings.TopicManager

class ConfigurationProvider : ContentProvider() {
    /**
     * Every write path (insert, update and delete) throws, so callers can only query.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Insert not allowed")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String?>?): Int {
        throw UnsupportedOperationException("Update not allowed")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        throw UnsupportedOperationException("Delete not allowed")
    }

    override fun getType(uri: Uri): String? {
        // The same type string is returned for every URI.
        return "categories"
    }

    override fun onCreate(): Boolean {
        return true
    }

    /**
     * The URI, projection, selection, arguments and sort order are all ignored. Each call builds a
     * fresh one-column cursor with one row per entry of sortedPickedTopics, in that list's order,
     * and returns it empty when nothing is picked.
     */
    override fun query(uri: Uri, projection: Array<String?>?, selection: String?, selectionArgs: Array<String?>?,
                       sortOrder: String?): Cursor? {
        val cursor = MatrixCursor(arrayOf<String>("category"))
        for (category in TopicManager.getInstance().sortedPickedTopics) {
            cursor.addRow(listOf(category))
        }

        return cursor
    }
}
