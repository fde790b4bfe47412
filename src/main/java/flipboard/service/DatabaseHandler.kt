package flipboard.service

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * One piece of work on one table of the user database, run by FlipboardManager.queryTable /
 * queryTableInternal. A subclass writes execute(); while it runs, db is the open database,
 * tableName the table it was run for, and cursor the rows of its last query(). The column getters
 * read the cursor's current row, so others (Section.fromDatabase, Account) can read it too.
 */
abstract class DatabaseHandler {
    protected lateinit var db: SQLiteDatabase
    protected lateinit var tableName: String
    protected lateinit var cursor: Cursor

    protected abstract fun execute()

    /**
     * Runs execute() against table; the cursor of its last query is closed afterwards.
     */
    fun run(db: SQLiteDatabase, table: String) {
        this.db = db
        this.tableName = table
        try {
            execute()
        } finally {
            if (this::cursor.isInitialized) {
                cursor.close()
            }
        }
    }

    protected fun query(sql: String, vararg args: String?) {
        if (this::cursor.isInitialized) {
            cursor.close()
        }
        cursor = db.rawQuery(sql, args)
    }

    /**
     * The new row's id, or -1 when the row could not be written.
     */
    protected fun insert(values: ContentValues): Long = db.insert(tableName, null, values)

    /**
     * True when at least one row matched and was changed.
     */
    protected fun update(values: ContentValues, where: String?, whereArgs: Array<String>?): Boolean =
        db.update(tableName, values, where, whereArgs) > 0

    protected fun delete(where: String?, whereArgs: Array<String>?): Int = db.delete(tableName, where, whereArgs)

    protected fun deleteRows(where: String?, whereArgs: Array<String>?): Int = delete(where, whereArgs)

    protected fun tableExists(table: String): Boolean =
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf(table)).use {
            it.moveToFirst()
        }

    private fun column(name: String): Int = cursor.getColumnIndex(name)

    /**
     * The column getters give null (or 0/false) for a column the query did not select or a null
     * value.
     */
    fun getString(name: String): String? = column(name).let { if (it < 0 || cursor.isNull(it)) null else cursor.getString(it) }

    fun getBlob(name: String): ByteArray? = column(name).let { if (it < 0 || cursor.isNull(it)) null else cursor.getBlob(it) }

    fun getLong(name: String): Long = column(name).let { if (it < 0 || cursor.isNull(it)) 0L else cursor.getLong(it) }

    fun getInt(name: String): Int = column(name).let { if (it < 0 || cursor.isNull(it)) 0 else cursor.getInt(it) }

    fun getBoolean(name: String): Boolean = getInt(name) != 0
}

/**
 * The user database: the followed sections, the synced user state, the linked accounts and the
 * magazines of each user (uid).
 */
class UserDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "flipboard.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE sections (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, pos INTEGER, descriptor TEXT, " +
                "items BLOB, sectionId TEXT, title TEXT, service TEXT, image TEXT, tocItem TEXT, remoteId TEXT, " +
                "private INTEGER, unreadRemoteId TEXT, metaData TEXT)"
        )
        db.execSQL(
            "CREATE TABLE userstate (uid TEXT PRIMARY KEY, state BLOB, syncNeeded INTEGER DEFAULT 0, " +
                "lastRefresh INTEGER DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, descriptor TEXT, service TEXT, " +
                "serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData TEXT)"
        )
        db.execSQL(
            "CREATE TABLE magazines (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, contributor INTEGER, descriptor TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
