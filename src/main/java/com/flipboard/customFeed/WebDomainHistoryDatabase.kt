/*
 * Room database for web domain history, one entity at version 1. A process-wide instance is built
 * lazily on first access with the app context from FlipboardManager, and the history DAO is
 * obtained from it.
 */
package com.flipboard.customFeed

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.customfeed.ui.HistoryDao
import flipboard.service.FlipboardManager

@Database(entities = [WebDomainHistory::class], version = 1)
abstract class WebDomainHistoryDatabase : RoomDatabase() {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first callers share one built
         * database.
         */
        private val instanceLazy: Lazy<WebDomainHistoryDatabase> = lazy {
            Room.databaseBuilder(
                FlipboardManager.instance.context,
                WebDomainHistoryDatabase::class.java,
                "web_domain_database"
            )
                .build()
        }

        /**
         * Java callers see this as getInstance().
         */
        @get:JvmName("getInstance")
        val instance: WebDomainHistoryDatabase
            get() = instanceLazy.value
    }

    abstract fun webDomainDao(): HistoryDao
}
