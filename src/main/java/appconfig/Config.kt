package appconfig

import android.content.SharedPreferences

/** The app's settings preferences and the API's base address. */
interface Config {
    val settings: SharedPreferences
    val baseUrl: String
}

class ConfigImpl(
    override val settings: SharedPreferences,
    override val baseUrl: String,
) : Config
