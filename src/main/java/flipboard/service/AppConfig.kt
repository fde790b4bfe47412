package flipboard.service

import flipboard.model.ConfigSetting

/**
 * The app's current config (config.json as ConfigSettingsLoader parsed it) under the names its
 * callers reach it by: AppConfig.getConfig(), FeatureFlags.instance, ConfigProvider.getConfig()...
 */
object AppConfig {
    @get:JvmName("instanceProperty")
    val instance: ConfigSetting
        get() = ConfigSettingsLoader.getConfig()

    @JvmStatic
    fun getConfig(): ConfigSetting = ConfigSettingsLoader.getConfig()

    @JvmStatic
    fun getInstance(): ConfigSetting = ConfigSettingsLoader.getConfig()

    @JvmStatic
    fun current(): ConfigSetting = ConfigSettingsLoader.getConfig()

    @JvmStatic
    fun get(): ConfigSetting = ConfigSettingsLoader.getConfig()
}

typealias FeatureFlags = AppConfig

typealias ConfigProvider = AppConfig
