/*
 * Holds developer overrides for Flint ad requests, namely an ad override, an order override and a
 * base URL, stored in settings preferences, along with the dialogs that edit them. The ad and
 * order dialogs call back on Confirm only when the stored value really changes, and always on
 * Remove. The base URL picker lists the app default, saved custom URLs and the known hosts; its
 * last entry opens an input dialog that checks and saves a custom URL and, when dismissed, reopens
 * the picker so the new entry appears.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import messages.AppLogger
import prefs.PreferenceKey
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.core.R
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ads.DialogFactory
import app.util2.lazyDelegate
import app.util2.nullIfBlank

object FlintOverrides {
    /**
     * Used whenever no base URL override is stored, and shown in the picker's first entry.
     */
    @JvmStatic
    val DEFAULT_BASE_URL = "https://ad.flipboard.com"
    private const val URL_PREFIX = "https://"
    /**
     * Hosts always listed in the picker and never added to the custom set.
     */
    private val DEFAULT_BASE_URLS = setOf(
            "https://ad.flipboard.com",
            "https://ad-beta.flipboard.com"
    )
    /**
     * Length of the scheme, used to put the cursor just after it in the URL input dialog.
     */
    private const val URL_PREFIX_LENGTH = URL_PREFIX.length

    var adOverride by lazyDelegate { PreferenceKey.stringPref(Prefs.settingsPreferences, "ad_override") }
    var orderOverride by lazyDelegate { PreferenceKey.stringPref(Prefs.settingsPreferences, "order_override") }
    private var baseUrlOverride by lazyDelegate { PreferenceKey.stringPref(Prefs.settingsPreferences, "pref_key_flint_base_url_override") }
    private var baseUrlCustomOverrides by lazyDelegate { PreferenceKey.stringSetPref(Prefs.settingsPreferences, "pref_key_flint_base_url_custom_overrides_set") }

    /**
     * The dialogs read this before and after a change to decide whether to call back.
     */
    @JvmStatic
    val baseUrl: String
        get() = baseUrlOverride ?: DEFAULT_BASE_URL

    /**
     * Confirm stores the trimmed text, or null when it is blank, and calls back only if that
     * differs; Remove stores null and always calls back, even if nothing was set.
     */
    fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)!!
        input.setText(adOverride)
        input.selectAll()
        DialogFactory.withTitle(AlertDialogBuilder(context), "Enter ad override")
                .setView(view)
                .setPositiveButton(R.string.confirm_button) { _, _ ->
                    val newAdOverride = input.text.toString().trim().nullIfBlank()
                    if (adOverride != newAdOverride) {
                        adOverride = newAdOverride
                        onAdOverrideChanged.invoke()
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setNeutralButton(R.string.remove_button) { _, _ ->
                    adOverride = null
                    onAdOverrideChanged.invoke()
                }
                .create()
                .apply { window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) }
                .show()
        // With the text selected and SOFT_INPUT_STATE_VISIBLE set, focusing shows the keyboard
        // ready to overwrite the current value.
        input.requestFocus()
    }

    fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)!!
        // A raw input type picks a numeric keyboard without filtering what text is set or pasted.
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        input.setText(orderOverride)
        input.selectAll()
        DialogFactory.withTitle(AlertDialogBuilder(context), "Enter order override")
                .setView(view)
                .setPositiveButton(R.string.confirm_button) { _, _ ->
                    val newOrderOverride = input.text.toString().trim().nullIfBlank()
                    // Same compare-then-notify rule as the ad override dialog.
                    if (orderOverride != newOrderOverride) {
                        orderOverride = newOrderOverride
                        onOrderOverrideChanged.invoke()
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setNeutralButton(R.string.remove_button) { _, _ ->
                    orderOverride = null
                    onOrderOverrideChanged.invoke()
                }
                .create()
                .apply { window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) }
                .show()
        input.requestFocus()
    }

    fun showBaseUrlOverrideDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        // The LinkedHashSet keeps insertion order and drops duplicates, so index 0 is always the
        // default entry and the last index is always the add-custom entry.
        val choices = mutableSetOf<String>().apply {
            add("(Follow app default):\n$DEFAULT_BASE_URL")
            baseUrlCustomOverrides?.let { addAll(it) }
            addAll(DEFAULT_BASE_URLS)
            add("(Add custom URL…)")
        }.toTypedArray()
        // A one-element array so the click lambdas can update it; indexOf gives -1 when the stored
        // override is not among the choices, and then no item is checked.
        val selected = intArrayOf(if (baseUrlOverride != null) choices.indexOf(baseUrlOverride) else 0)
        DialogFactory.withTitle(AlertDialogBuilder(context), "Override Flint base URL")
                .setSingleChoiceItems(choices, selected[0]) { dialog, which ->
                    selected[0] = which
                    // The last entry opens the custom URL input
                    if (which == choices.lastIndex) {
                        dialog.dismiss()
                        showBaseUrlInputDialog(context, onBaseUrlChanged)
                    }
                }
                .setPositiveButton(R.string.done_button) { _, _ ->
                    val prev = baseUrl
                    // Index 0 maps to null so the app default applies; -1 also gives null through
                    // getOrNull.
                    baseUrlOverride = if (selected[0] == 0) null else choices.getOrNull(selected[0])
                    // Example: with no override, picking the beta host changes baseUrl from the
                    // default, so the callback fires; picking the first entry again does not.
                    if (prev != baseUrl) {
                        onBaseUrlChanged.invoke()
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setNeutralButton("Reset") { _, _ ->
                    baseUrlCustomOverrides = null
                    val prev = baseUrl
                    baseUrlOverride = null
                    if (prev != baseUrl) {
                        onBaseUrlChanged.invoke()
                    }
                }
                .show()
    }

    private fun showBaseUrlInputDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val input = view.findViewById<EditText>(R.id.dialog_edit_text_input)!!
        input.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        input.setText(URL_PREFIX + ".flipboard.com", TextView.BufferType.EDITABLE)
        input.setSelection(URL_PREFIX_LENGTH)
        DialogFactory.withTitle(AlertDialogBuilder(context), "Enter custom Flint base URL")
                .setView(view)
                .setPositiveButton(R.string.add_button) { _, _ ->
                    val inputText = input.text.toString().trim()
                    // Text that OkHttp can't parse as an http or https URL shows a message and
                    // nothing is saved.
                    if (inputText.toHttpUrlOrNull() == null) {
                        AppLogger.showMessage(context, "Custom Flint base URL is invalid!")
                    } else if (!DEFAULT_BASE_URLS.contains(inputText)) {
                        baseUrlCustomOverrides = (baseUrlCustomOverrides?.toMutableSet() ?: mutableSetOf()).apply {
                            add(inputText)
                        }
                    }
                }
                .setNegativeButton(R.string.cancel_button, null)
                .setOnDismissListener { _ ->
                    showBaseUrlOverrideDialog(context, onBaseUrlChanged)
                }
                .create()
                .apply { window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) }
                .show()
        input.requestFocus()
    }

}
