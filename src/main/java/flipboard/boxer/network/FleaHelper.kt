/*
 * Chooses the Flea API base URL and offers a debug picker to change it. baseUrl prefers the
 * internal settings server, then a stored override, then production. The picker lists the app
 * default, saved custom URLs and the built-in URLs. It stores the chosen override and calls back
 * only when the effective URL changes. Its last entry opens a text input whose dismissal reopens
 * the picker, so custom URLs can be added without leaving the flow.
 */
package flipboard.boxer.network

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import ads.DialogFactory
import android.preference.PreferenceManager
import app.util2.DelegateFactory
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.settingsPreferences
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import messages.AppLogger
import prefs.PreferenceKey

internal object FleaHelper {
    const val BASE_URL_PRODUCTION = "https://api.news.example"
    private const val BASE_URL_BETA = "https://beta-api.news.example"
    private const val PREF_KEY_BASE_URL_OVERRIDE = "pref_key_flea_base_url_override"
    private const val PREF_KEY_BASE_URL_CUSTOM_OVERRIDES_SET = "pref_key_flea_base_url_custom_overrides_set"

    @JvmStatic
    val baseUrl: String
        get() = internalSettingsBaseUrl ?: defaultBaseUrl

    /** Where the clients call when the internal settings name no server: the debug override, else the app's default. */
    @JvmStatic
    val defaultBaseUrl: String
        get() = baseUrlOverride ?: baseUrlAppDefault

    /** The server URL of the internal settings (`apiserver_baseurl` of the default preferences, InternalSettingsFragment). */
    private val internalSettingsBaseUrl: String?
        get() = PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.context).getString("apiserver_baseurl", null)

    /**
     * The when has only an else branch, so this is always production.
     */
    private val baseUrlAppDefault: String
        get() = when {
            else -> BASE_URL_PRODUCTION
        }

    /**
     * Set to null by the picker's first choice and by Reset, which makes defaultBaseUrl fall back
     * to the app default.
     */
    private var baseUrlOverride by DelegateFactory.lazyDelegate {
        with(PreferenceKey) { settingsPreferences.string(PREF_KEY_BASE_URL_OVERRIDE) }
    }
    private var baseUrlCustomOverrides by DelegateFactory.lazyDelegate {
        with(PreferenceKey) { settingsPreferences.stringSet(PREF_KEY_BASE_URL_CUSTOM_OVERRIDES_SET) }
    }
    /**
     * An entered URL equal to one of these is not saved as a custom URL.
     */
    private val defaultBaseUrlOverridesSet: LinkedHashSet<String> = linkedSetOf(BASE_URL_PRODUCTION, BASE_URL_BETA)

    fun showBaseUrlOverridePicker(context: Context, onBaseUrlChanged: () -> Unit) {
        val overrideChoices = run {
            // A LinkedHashSet keeps insertion order and drops duplicates, so a custom URL equal to
            // a built-in one is listed once; index 0 is the app-default label and the add-custom
            // entry comes last.
            val all = LinkedHashSet<String>()
            all += "(Follow app default):\n$baseUrlAppDefault"
            baseUrlCustomOverrides?.let(all::addAll)
            all += defaultBaseUrlOverridesSet
            all += "(Add custom URL…)"

            all.toTypedArray()
        }
        // If the stored override is not among the choices, indexOf gives -1 and no item starts
        // checked.
        var currentlySelectedChoice = if (baseUrlOverride != null) overrideChoices.indexOf(baseUrlOverride) else 0

        DialogFactory.setTitle(MaterialAlertDialogBuilder(context), "Override Flea base URL")
                .setSingleChoiceItems(overrideChoices, currentlySelectedChoice, DialogInterface.OnClickListener { di, i ->
                    currentlySelectedChoice = i
                    // Picking the last entry dismisses this dialog at once instead of waiting for
                    // Done; the input dialog reopens the picker when it closes.
                    if (i == overrideChoices.lastIndex) {
                        di.dismiss()
                        showCustomBaseUrlInput(context, onBaseUrlChanged)
                    }
                })
                .setPositiveButton(R.string.done_button, DialogInterface.OnClickListener { _, _ ->
                    val oldBaseUrl = baseUrl
                    // getOrNull turns an index of -1 into null, which clears the override just as
                    // choice 0 does.
                    baseUrlOverride = if (currentlySelectedChoice == 0) null else overrideChoices.getOrNull(currentlySelectedChoice)
                    if (oldBaseUrl != baseUrl) {
                        onBaseUrlChanged()
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .setNeutralButton("Reset") { _, _ ->
                    baseUrlCustomOverrides = null
                    val oldBaseUrl = baseUrl
                    baseUrlOverride = null
                    if (oldBaseUrl != baseUrl) {
                        onBaseUrlChanged()
                    }
                }
                .show()
    }

    private fun showCustomBaseUrlInput(context: Context, onBaseUrlChanged: () -> Unit) {
        val layout = View.inflate(context, R.layout.dialog_edit_text, null)
        val text = layout.findViewById<EditText>(R.id.dialog_edit_text_input)!!
        text.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        text.setText("https://" + ".news.example", TextView.BufferType.EDITABLE)
        text.setSelection(8)

        val dialog =
                DialogFactory.setTitle(MaterialAlertDialogBuilder(context), "Enter custom Flea base URL")
                        .setView(layout)
                        .setPositiveButton(R.string.add_button, DialogInterface.OnClickListener { _, _ ->
                            val enteredText = text.text.toString().trim()
                            // Text that OkHttp cannot parse as an http or https URL shows a toast
                            // and saves nothing; a valid entry is only added to the list, not
                            // selected.
                            val enteredUri = enteredText.toHttpUrlOrNull()
                            if (enteredUri == null) {
                                AppLogger.showToast(context, "Custom Flea base URL is invalid!")
                            } else if (!defaultBaseUrlOverridesSet.contains(enteredText)) {
                                // The set is copied before adding, so the property receives a new
                                // set rather than a mutated one.
                                val currentSet = baseUrlCustomOverrides?.toMutableSet() ?: LinkedHashSet()
                                currentSet += enteredText
                                baseUrlCustomOverrides = currentSet
                            }
                        })
                        .setNegativeButton(R.string.cancel_button, null)
                        .setOnDismissListener {
                            // Runs after both Add and Cancel and returns to the picker, where a
                            // newly added URL now appears.
                            showBaseUrlOverridePicker(context, onBaseUrlChanged)
                        }
                        .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        dialog.show()
        text.requestFocus()
    }
}
