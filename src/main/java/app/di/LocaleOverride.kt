/*
 * Stores a locale override in the settings preferences under "locale_override" and applies it when
 * a Context is wrapped. wrapContext records the system locale as the default name and, when an
 * override is stored, makes it the JVM default and returns a context whose configuration carries
 * it. showLocalePicker opens a single-choice dialog. The custom entry opens a text dialog, and
 * confirming or cancelling it either writes the override or returns to the picker. The caller's
 * callback runs only when the stored override actually changes.
 */
package app.di

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import ads.DialogFactory
import app.util2.DelegateFactory
import app.util2.nullIfBlank
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.core.R
import flipboard.service.PreferencesStore
import prefs.PreferenceKey
import java.util.Locale

object LocaleOverride {
    private val supportedLocales = arrayOf(
        "en_US_beta",
        "en_US",
        "en_CA",
        "en_UK",
        "en_AU",
        "fr_FR",
        "de_DE",
        "es_ES",
        "it_IT",
        "nl_NL",
        "pt_BR",
        "pt_PT",
        "ja_JP",
        "ko_KR",
        "zh_TW",
        "zh_HK",
        "zh_CN"
    )

    /**
     * Starts as Locale.US ("en_US") and is replaced by the system's first locale whenever
     * wrapContext runs with saveSystemLocale set.
     */
    private var defaultLocaleName: String = Locale.US.toString()

    var currentLocaleOverride: String? by DelegateFactory.lazyDelegate {
        PreferenceKey.createFactory<String>(PreferencesStore.getSettingsPreferences(), "locale_override")
    }

    val defaultLocale: String
        get() = defaultLocaleName

    @JvmStatic
    fun getLocaleOverrideOrDefault(): String {
        // With no stored override, this returns the system locale name last saved by wrapContext.
        return currentLocaleOverride ?: defaultLocaleName
    }

    private fun readLocaleOverride(settingsSharedPrefs: SharedPreferences): Locale? {
        val localeOverride = settingsSharedPrefs.getString("locale_override", null)
        if (localeOverride != null) {
            // Only the first two parts are used, so "en_US_beta" becomes Locale("en", "US"). The
            // custom dialog expands single-part input, so values written there always have an
            // underscore.
            val parts = localeOverride.split('_')
            return Locale(parts[0], parts[1])
        }

        return null
    }

    /**
     * @return true if the currently effective locale is English. When building with the beta locale, this will return
     * true.
     */
    @JvmStatic
    fun isEnglishLocale(): Boolean {
        // Reads the JVM default, which wrapContext replaces with the override; the beta entry
        // still has language "en".
        return Locale.getDefault().language == Locale.ENGLISH.language
    }

    private fun showCustomLocaleDialog(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val text = view.findViewById<EditText>(R.id.dialog_edit_text_input)!!

        val dialog = DialogFactory
            .withTitle(AlertDialogBuilder(context), "Enter custom locale override")
            .setView(view)
            .setPositiveButton(R.string.ok_button) { di, i ->
                onCustomLocaleConfirmed(text, context, onLocaleOverrideChanged, di, i)
            }
            .setNegativeButton(R.string.cancel_button) { di, i ->
                onCustomLocaleCancelled(context, onLocaleOverrideChanged, di, i)
            }
            .create()

        // Opens the keyboard together with the dialog so the user can type straight into the
        // field.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        text.requestFocus()
    }

    private fun onCustomLocaleConfirmed(
        text: EditText,
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        di: DialogInterface,
        i: Int
    ) {
        // Input is trimmed and a bare language is expanded, for example " de " becomes "de_DE",
        // while "pt_BR" is kept as typed.
        var override: String? = nullIfBlank(text.text.toString().trim())
        if (override != null) {
            val parts = override.split("_")
            if (parts.size == 1) {
                override = parts[0] + "_" + parts[0].uppercase(Locale.ROOT)
            }
        }

        // Blank input returns to the picker and leaves the stored override unchanged.
        if (override == null) {
            showLocalePicker(context, onLocaleOverrideChanged)
        } else if (currentLocaleOverride != override) {
            currentLocaleOverride = override
            onLocaleOverrideChanged()
        }
    }

    private fun onCustomLocaleCancelled(
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        di: DialogInterface,
        i: Int
    ) {
        showLocalePicker(context, onLocaleOverrideChanged)
    }

    private fun onLocaleSelected(
        localeOverrides: MutableList<String>,
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        di: DialogInterface,
        i: Int
    ) {
        val selectedOverride = localeOverrides[i]
        // These labels must match the sentinel entries built in showLocalePicker, because the
        // choice is identified by string equality.
        if (selectedOverride == "(Add custom\u2026)") {
            showCustomLocaleDialog(context, onLocaleOverrideChanged)
        } else if (selectedOverride == "(Follow system locale)") {
            if (currentLocaleOverride != null) {
                currentLocaleOverride = null
                onLocaleOverrideChanged()
            }
        } else if (currentLocaleOverride != selectedOverride) {
            currentLocaleOverride = selectedOverride
            onLocaleOverrideChanged()
        }

        // The picker is dismissed after every choice, including the custom entry, whose text
        // dialog is already showing.
        di.dismiss()
    }

    @JvmStatic
    fun wrapContext(context: Context, sharedPreferences: SharedPreferences, saveSystemLocale: Boolean = true): Context {
        if (saveSystemLocale) {
            // From Android N the configuration holds a locale list, and its first entry is used.
            // Older versions expose a single locale.
            defaultLocaleName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.resources.configuration.locales.get(0).toString()
            } else {
                context.resources.configuration.locale.toString()
            }
        }

        var newContext = context
        val locale = readLocaleOverride(sharedPreferences)
        if (locale != null) {
            // Sets the process-wide default so Locale.getDefault callers, such as isEnglishLocale,
            // see the override as well as the returned context.
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            // createConfigurationContext returns a new context and leaves the passed one
            // untouched. With no override, the original context is returned as is.
            newContext = context.createConfigurationContext(config)
        }

        return newContext
    }

    fun showLocalePicker(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val currentLocale = currentLocaleOverride

        val localeOverrides = ArrayList<String>()
        localeOverrides += "(Follow system locale)"
        // A custom override that is not in the built-in list is inserted right after "Follow
        // system locale" so it can appear checked. For "sv_SE" the list is: follow, sv_SE, the 17
        // built-in names, then the add entry.
        if (currentLocale != null && !supportedLocales.contains(currentLocale)) {
            localeOverrides += currentLocale
        }
        localeOverrides.addAll(supportedLocales)
        localeOverrides += "(Add custom\u2026)"

        DialogFactory
            .withTitle(AlertDialogBuilder(context), "Locale Override")
            .setSingleChoiceItems(
                localeOverrides.toTypedArray(),
                if (currentLocale != null) localeOverrides.indexOf(currentLocale) else 0
            ) { di, i ->
                onLocaleSelected(localeOverrides, context, onLocaleOverrideChanged, di, i)
            }
            .show()
    }
}
