package flipboard.boxer.network

import android.content.SharedPreferences
import flipboard.boxer.BoxerApplication
import flipboard.boxer.model.ValidLocale
import io.reactivex.rxjava3.core.Observable
import java.util.Locale
import io.reactivex.rxjava3.schedulers.Schedulers

private const val LOCALE_OVERRIDE_KEY = "locale_override"

/**
 * The editions request is cached after the first subscription. Later subscribers reuse that one
 * result.
 */
class LocaleManager(val sharedPreferences: SharedPreferences) {
    /**
     * Observable that when subscribed, fetches the available editions and returns the list of both
     * the name of the edition and the locale associated with that edition.
     */
    val availableEditionsObservable: Observable<List<ValidLocale>> = FleaClient.getInstance().locales
            .subscribeOn(Schedulers.io())
            .map<List<ValidLocale>> {
                // Editions missing a name or locale are dropped.
                val validLocales = mutableListOf<ValidLocale>()
                for (locale in it.locales) {
                    locale.toValidLocale()?.let { validLocales.add(it) }
                }
                validLocales
            }
            .cache()

    /* The overriden locale for Boxer, or null if no locale has been set. */
    var localeOverride: String? = sharedPreferences.getString(LOCALE_OVERRIDE_KEY, null)
        set(value) {
            // The write is persisted asynchronously by apply, and the override takes effect at
            // once. Null removes the stored key.
            field = value
            sharedPreferences.edit()
                    .putString(LOCALE_OVERRIDE_KEY, value)
                    .apply()
            BoxerApplication.instance.applyLocaleOverride()
        }

    /**
     * Without an override, the device default is used in Locale.toString form, such as en_US.
     */
    val currentLocale: String
        get() = localeOverride ?: Locale.getDefault().toString()
}
