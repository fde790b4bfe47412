package sso

import android.app.Activity
import android.content.Intent

/**
 * Stand-in for Google's Smart Lock for Passwords (credentials saved with Google Play services, not on this
 * machine): the credentials saved, replaced or deleted through it are kept in memory, by id; no dialog is shown.
 */
class SmartLockHelper(private val activity: Activity) {

    fun onActivityResult(requestCode: Int, data: Intent?) = Unit

    fun checkSavedCredential(id: String, onResult: (Boolean) -> Unit) = onResult(id in credentials)

    fun saveCredential(activity: Activity, id: String, password: String, requestCode: Int, onDone: () -> Unit) {
        credentials[id] = password
        onDone()
    }

    fun deleteCredential(id: String, onResult: (Boolean) -> Unit) = onResult(credentials.remove(id) != null)

    companion object {
        /** The saved credentials: id to password. */
        val credentials = HashMap<String, String>()
    }
}
