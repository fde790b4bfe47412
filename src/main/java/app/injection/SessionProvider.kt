/*
 * Hands out Session objects: each createSession call builds a fresh SessionProviderImpl. Its
 * fetchSession and skipSession return null, and isSessionActive reports a private flag that starts
 * false.
 */
package app.injection

import android.app.Activity
import android.content.Context
import ea.Session
import ja.SessionInfo
import ja.SessionProperties

class SessionProvider {

    fun createSession(): Session { return SessionProviderImpl() }

    internal class SessionProviderImpl() : Session {

        private var sessionStarted = false


        override suspend fun fetchSession(
            context: Context,
            properties: SessionProperties
        ): SessionInfo? {
            return null
        }

        override fun initialize(activity: Activity, onSessionInitialized: (SessionInfo) -> Unit) {

        }

        override fun skipSession(context: Context): Nothing? {
            return null
        }

        override fun isSessionActive(): Boolean {
            return sessionStarted
        }

    }
}
