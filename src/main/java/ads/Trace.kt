package ads

import app.di.LocaleOverride

object Trace {
    /** True while the app runs in the device's own locale, i.e. no other locale override is in effect. */
    @JvmStatic
    fun isDefaultLocale(): Boolean = LocaleOverride.getLocaleOverrideOrDefault() == LocaleOverride.defaultLocale
}
