package com.flipboard.branch

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import com.flipboard.data.models.BranchProperties
import flipboard.service.FlipboardUrlHandler

/** Keeps the properties of the deep link the app was opened with, and the app URL they point to. */
class BranchHelper(private val prefs: SharedPreferences) {
    fun save(properties: BranchProperties) {
        prefs.edit().putString(KEY, properties.deepLinkKey).putString(VALUE, properties.deepLinkValue).apply()
    }

    /** A link to a section opens that section; other links open no URL. */
    fun openAppUrl(): String? {
        val value = prefs.getString(VALUE, null) ?: return null
        return when (prefs.getString(KEY, null)) {
            "section", "topic" -> "flipboard://showSection/" + Uri.encode(value)
            else -> null
        }
    }

    companion object {
        private const val KEY = "branch_deep_link_key"
        private const val VALUE = "branch_deep_link_value"

        /** Opens the app at [url] when it is one of the app's links, else at its start. */
        fun openApp(context: Context, url: String?) {
            if (url == null || !FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "branch", null)) {
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
    }
}
