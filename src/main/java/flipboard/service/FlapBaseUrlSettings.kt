/*
 * Provides a settings dialog that lets the user pick the Flap base URL from a default, a fixed
 * list of known hosts, or user-added custom URLs. The chosen override and the set of custom URLs
 * are both stored in the settings preferences, and baseUrl reads the override or falls back to the
 * production host. The custom-URL dialog reopens the override dialog when it closes, so a newly
 * added URL shows up in the list right away. The caller's callback runs only when the effective
 * base URL actually changes.
 */
package flipboard.service

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import flipboard.core.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import messages.AppLogger
import prefs.PreferenceKey
import ads.withTitle
import app.util2.lazyDelegate

object FlapBaseUrlSettings {

    private var baseUrlOverride: String? by lazyDelegate {
        PreferenceKey.string(
            PreferencesStore.getSettingsPreferences(),
            "pref_key_flap_base_url_override"
        )
    }
    private var baseUrlCustomOverrides: Set<String>? by lazyDelegate {
        PreferenceKey.stringSet(
            PreferencesStore.getSettingsPreferences(),
            "pref_key_flap_base_url_custom_overrides_set"
        )
    }

    /**
     * A linked set keeps these hosts in this order in the menu.
     */
    private val defaultBaseUrls = linkedSetOf(
        "https://fbprod.flipboard.com",
        "https://gumby.flipboard.com",
        "https://staging.flipboard.com",
    )

    @JvmStatic
    val baseUrl: String
        get() = baseUrlOverride ?: "https://fbprod.flipboard.com"

    @SuppressLint("SetTextI18n")
    private fun showCustomUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val layout = View.inflate(context, R.layout.dialog_edit_text, null)
        // The field starts filled with a template, and the cursor sits just after the scheme so
        // the host can be typed straight in.
        val input = layout.findViewById<EditText>(R.id.dialog_edit_text_input)!!.apply {
            setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
            setText("https://.flipboard.com", TextView.BufferType.EDITABLE)
            // Put the cursor right after "https://"
            setSelection("https://".length)
        }
        MaterialAlertDialogBuilder(context).withTitle("Enter custom Flap base URL")
            .setView(layout)
            .setPositiveButton(R.string.add_button) { _, _ ->
                val newUrl = input.text.toString().trimEnd()
                // Input that OkHttp cannot parse as an HTTP or HTTPS URL is rejected with a
                // message, and nothing is saved.
                val validUrl = newUrl.toHttpUrlOrNull()
                if (validUrl == null) {
                    AppLogger.showMessage(context, "Custom Flap base URL is invalid!")
                } else {
                    if (newUrl !in defaultBaseUrls) {
                        // A new set is built and assigned, instead of changing the stored one in
                        // place, so the delegate's setter writes it back to preferences.
                        baseUrlCustomOverrides = (baseUrlCustomOverrides?.toMutableSet() ?: mutableSetOf())
                            .apply { add(newUrl) }
                    }
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setOnDismissListener {
                // This runs on every dismissal, whether the user added a URL, cancelled or tapped
                // outside, so control always returns to the override list.
                showBaseUrlOverrideDialog(context, onBaseUrlChanged)
            }
            .create()
            .apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
                input.requestFocus()
            }
    }

    fun showBaseUrlOverrideDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // The order is the default label first, then custom URLs, then known hosts, then the add
        // entry. Because the set drops duplicates, a custom URL that equals a known host is shown
        // once, in the custom position.
        val menuItems = mutableSetOf(
            "(Follow app default):\nhttps://fbprod.flipboard.com",
        ).also {
            baseUrlCustomOverrides?.also { custom -> it.addAll(custom) }
            it.addAll(defaultBaseUrls)
            it.add("(Add custom URL…)")
        }.toTypedArray()
        // With no custom URLs and the override set to the staging host, the items are [label,
        // fbprod, gumby, staging, add], so index 3 is checked. An override missing from the list
        // gives -1, and no item is checked.
        var selected = baseUrlOverride?.let { menuItems.indexOf(it) } ?: 0
        MaterialAlertDialogBuilder(context).withTitle("Override Flap base URL")
            .setSingleChoiceItems(menuItems, selected) { dialog, index ->
                selected = index
                // The last item opens the custom URL dialog
                if (index == menuItems.lastIndex) {
                    // This dialog is closed first, and the custom dialog brings it back when it is
                    // dismissed.
                    dialog.dismiss()
                    showCustomUrlDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(R.string.done_button) { _, _ ->
                val oldUrl = baseUrl
                // Index 0 clears the override. A selection of -1 also becomes null through
                // getOrNull.
                baseUrlOverride = when (selected) {
                    0 -> null
                    else -> menuItems.getOrNull(selected)
                }
                // Choosing the production host explicitly leaves baseUrl unchanged, so the
                // callback is not called.
                if (oldUrl != baseUrl) onBaseUrlChanged()
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                baseUrlCustomOverrides = null
                // Reset clears the custom URLs as well, but the callback depends only on whether
                // the effective URL changed.
                val oldUrl = baseUrl
                baseUrlOverride = null
                if (oldUrl != baseUrl) onBaseUrlChanged()
            }
            .show()
    }
}
