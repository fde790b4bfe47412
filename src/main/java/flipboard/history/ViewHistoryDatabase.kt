/*
 * Defines the Room database of viewed items: a single view_history table at version 3, built once
 * on first use. Each time the database opens, it recreates a trigger that runs after every insert
 * and keeps only the newest rows by time_viewed, up to the configured count. Migrations 1→2 and
 * 2→3 add or refresh columns derived from each row's stored JSON item. They do this through
 * updateAllItems, which rewrites every row and deletes the ones it cannot decode.
 */
package flipboard.history

import ads.CrashReporter
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import history.ValidItemJsonConverter
import history.ViewHistoryDao
import items.ValidItem

@Database(
    entities = [ViewHistoryItem::class],
    version = 3
)
@TypeConverters(ValidItemJsonConverter::class)
abstract class ViewHistoryDatabase: RoomDatabase() {
    abstract fun viewHistoryDao(): ViewHistoryDao

    companion object {
        /**
         * Built lazily with the context from FlipboardManager, so the first getInstance call
         * builds the database. The JVM getter is renamed so that it does not clash with
         * getInstance.
         */
        @get:JvmName("lazyInstance")
        private val instance: ViewHistoryDatabase by lazy {
            Room.databaseBuilder(
                FlipboardManager.instance.context,
                ViewHistoryDatabase::class.java,
                "view_history_database"
            )
                .addCallback(triggerCallback)
                .addMigrations(migration1To2)
                .addMigrations(migration2To3)
                .build()
        }

        fun getInstance(): ViewHistoryDatabase = instance

        private val triggerCallback = object : Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                // Dropping the trigger first makes it take the current triggerSql on every open.
                // CREATE TRIGGER IF NOT EXISTS alone would keep an older definition.
                db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
                db.execSQL(triggerSql)
            }
        }

        /**
         * The limit is read from AppConfig once, when this companion is initialized, and written
         * into the SQL text. For example, with a limit of 100, the 101st insert deletes the oldest
         * row by time_viewed.
         */
        private val triggerSql: String = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${AppConfig.getInstance().historyMaxItemCount});
            END;
        """.trimIndent()

        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The schema change runs in its own committed transaction before the backfill,
                // which opens another one.
                database.beginTransaction()
                database.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
                // item_type needs a default because it is NOT NULL, and existing rows get a real
                // value only during the backfill.
                database.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX type_index ON view_history(item_type)")
                database.setTransactionSuccessful()
                database.endTransaction()
                database.updateAllItems { values, validItem ->
                    values.put("title", ViewHistoryHelper.getItemTitle(validItem))
                    values.put("publisher_name", ViewHistoryHelper.getPublisherName(validItem))
                    values.put("domain_name", validItem.domainName)
                    values.put("item_type", validItem.itemType)
                }
            }
        }

        private val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Only publisher_name is recomputed; the other columns keep their values.
                database.updateAllItems { values, validItem ->
                    values.put("publisher_name", ViewHistoryHelper.getPublisherName(validItem))
                }
            }
        }

        /**
         * Callers fill in only the columns they want changed. values is cleared for each row, so
         * nothing carries over from the previous row. Each row is updated by id with
         * CONFLICT_IGNORE. All updates and the cleanup share one transaction.
         */
        private fun SupportSQLiteDatabase.updateAllItems(update: (values: ContentValues, validItem: ValidItem<FeedItem>) -> Unit) {
            val values = ContentValues()
            query(allItemsQuery).use { cursor ->
                beginTransaction()
                val converter = ValidItemJsonConverter()
                val idsUpdated = mutableListOf<String>()
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                        val jsonBlob = cursor.getString(cursor.getColumnIndex("valid_item"))
                        val validItem = converter.fromJson(jsonBlob)
                        values.clear()
                        update(values, validItem)
                        this.update("view_history", SQLiteDatabase.CONFLICT_IGNORE, values, "id=?", arrayOf(id))
                        idsUpdated.add(id)
                    } catch (e: Exception) {
                        // Rows that cannot be converted are reported and removed below
                        CrashReporter.reportNonFatal(e)
                    }
                }
                // remove the rows that weren't updated
                if(idsUpdated.isNotEmpty()) {
                    // Builds one placeholder per updated id; for example, three ids give "id NOT
                    // IN (?,?,?)".
                    delete(
                        "view_history",
                        "id NOT IN (" + "?,".repeat(idsUpdated.size - 1) + "?)",
                        idsUpdated.toTypedArray()
                    )
                } else {
                    // When no row was updated, including when the table is empty, every row is
                    // removed.
                    execSQL("DELETE FROM view_history")
                }

                setTransactionSuccessful()
                endTransaction()
            }
        }

        /**
         * Reads every view_history column and binds no arguments, so bindTo does nothing.
         */
        private val allItemsQuery = object : SupportSQLiteQuery {
            override val sql = "SELECT * FROM view_history"
            override val argCount = 0
            override fun bindTo(statement: SupportSQLiteProgram) = Unit
        }
    }
}
