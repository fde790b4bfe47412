// Stand-in for the ad identity (ATS) SDK's on-device database (the SDK is not served by any registry):
// the envelopes issued for this device, in SQLite (in memory in test mode).
package com.selmemex.ats.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selmemex.ats.model.EnvelopeData

class AtsDatabase(context: Context, createInMemory: Boolean) :
    SQLiteOpenHelper(context, if (createInMemory) null else "ats_envelopes.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE envelopes (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, envelope TEXT, " +
                "envelope24 TEXT, envelope25 TEXT, last_refresh_time INTEGER, created_at INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** The newest stored envelope, if any. */
    @Synchronized
    fun load(): EnvelopeData? = readableDatabase.rawQuery("SELECT * FROM envelopes ORDER BY id DESC LIMIT 1", null).use { c ->
        if (!c.moveToFirst()) return null
        fun long(name: String) = c.getColumnIndexOrThrow(name).let { if (c.isNull(it)) null else c.getLong(it) }
        fun text(name: String) = c.getString(c.getColumnIndexOrThrow(name))
        EnvelopeData(text("user_id"), text("envelope"), text("envelope24"), text("envelope25"),
            long("last_refresh_time"), long("created_at")).also { it.id = c.getLong(c.getColumnIndexOrThrow("id")) }
    }

    @Synchronized
    fun insert(data: EnvelopeData) {
        data.id = writableDatabase.insert("envelopes", null, values(data))
    }

    @Synchronized
    fun update(data: EnvelopeData) {
        writableDatabase.update("envelopes", values(data), "id = ?", arrayOf(data.id.toString()))
    }

    @Synchronized
    fun delete(id: Long) {
        writableDatabase.delete("envelopes", "id = ?", arrayOf(id.toString()))
    }

    @Synchronized
    fun clear() {
        writableDatabase.delete("envelopes", null, null)
    }

    fun clearEnvelopes() = clear()

    fun clearAll() = clear()

    private fun values(data: EnvelopeData) = ContentValues().apply {
        put("user_id", data.userId)
        put("envelope", data.envelope)
        put("envelope24", data.envelope24)
        put("envelope25", data.envelope25)
        put("last_refresh_time", data.lastRefreshTime)
        put("created_at", data.createdAt)
    }
}
