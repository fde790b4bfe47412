/*
 * Loads the remote config.json into a ConfigSetting, caches it in memory under a lock, and posts
 * each newly stored config on an EventBus. getConfig subscribes once per remote-file instance, so
 * later downloads go through ConfigFileListener into parseAndStoreConfig and then
 * updateCachedConfig. Parsing reuses a processed copy on disk when its saved timestamp matches the
 * file's cache header. Otherwise it merges the overrides for the device mode into the raw map,
 * copies selected string flags into settings preferences, and writes the processed copy back on an
 * IO thread.
 */
package flipboard.service

import com.google.gson.reflect.TypeToken
import app.rx.EventBus
import app.rx.LoggingDisposableObserver
import flipboard.model.ConfigSetting
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import java.io.File
import app.json.JsonHelper
import kotlin.reflect.full.memberProperties
import ads.CrashReporter
import app.util2.NumberUtil
import app.util2.subscribeOnIo

object ConfigSettingsLoader {

    /**
     * Gets every config that updateCachedConfig stores, from the first getConfig call or from a
     * later file update; null is never posted.
     */
    private val configUpdates = EventBus<ConfigSetting>()

    /**
     * Guards cachedConfig and observedConfigFile inside getConfig.
     */
    private val LOCK = Any()
    private var cachedConfig: ConfigSetting? = null
    /**
     * Compared by reference, so a new instance from getRemoteFetcher gets its own subscription and
     * the same instance is never subscribed twice.
     */
    private var observedConfigFile: CachedRemoteFile? = null

    @JvmStatic
    fun getConfigUpdates(): EventBus<ConfigSetting> {
        return configUpdates
    }

    @JvmStatic
    fun getConfig(): ConfigSetting {
        // The first successful parse is cached. A null parse returns an empty ConfigSetting
        // without caching, so the next call parses again.
        synchronized(LOCK) {
            cachedConfig?.let {
                return it
            }

            // Get the latest config and receive updates when it changes
            val configRemoteFile = FlipboardManager.instance.getRemoteFetcher("config.json")
            if (observedConfigFile !== configRemoteFile) {
                observedConfigFile = configRemoteFile
                configRemoteFile.observeReady()
                        .doOnNext(ConfigFileListener)
                        .subscribe()
            }

            // Parse the config already there
            val config = parseAndStoreConfig(configRemoteFile)

            if (config == null) {
                CrashReporter.reportNonFatal(IllegalStateException("Didn't have a valid config.json at launch"))
                return ConfigSetting()
            }

            updateCachedConfig(config)
            return config
        }
    }

    /**
     * The processed copy sits next to the local file with a _processed suffix; null comes back
     * only when the raw bytes don't decode to a map or the typed conversion yields null.
     */
    private fun parseAndStoreConfig(c: CachedRemoteFile): ConfigSetting? {
        // Check if we have a config that matches the one we receive from remote file
        val cachedParsedConfig = File(c.localFile.absolutePath + "_processed")
        // The disk copy is used only when the cache header's second value equals the timestamp
        // saved after the last write and the file exists; a null read falls through to a full
        // parse.
        if (c.cacheHeaders.second == FlipboardManager.instance.prefs.getString("pref_key_config_json_last_modified_timestamp", null) && cachedParsedConfig.exists()) {
            JsonHelper.readFromFile(cachedParsedConfig, ConfigSetting::class.java)?.let { return it }
        }

        var config: ConfigSetting? = null
        // otherwise, re-parse the config
        val encoded = c.readBytes()

        // Parse the raw JSON, decide what values to apply, then create actual object
        val raw = try {
            // A null decode or any exception returns null before preferences or the processed copy
            // are touched.
            JsonHelper.fromBytes(
                    encoded,
                    object : TypeToken<MutableMap<String, Any>>() {}) ?: return null
        } catch (e: Exception) {
            return null
        }
        val deviceMode = FlipboardManager.instance.deviceMode
        // Example: with deviceMode "x" and raw {"a":1,"idioms":{"x":{"a":2}}}, the x map is merged
        // over the top level to give {"a":2} and idioms is removed; if the mode has no entry,
        // idioms stays in the map.
        if (raw.containsKey("idioms")) {
            val idioms = NumberUtil.getMap(raw, "idioms")
            if (idioms.containsKey(deviceMode)) {
                val idiomData = NumberUtil.getMap(idioms, deviceMode)
                raw.putAll(idiomData)
                raw.remove("idioms")
            }
        }
        // Round-tripping through JSON turns the merged untyped map into the typed ConfigSetting.
        val json = JsonHelper.toJson(raw)
        config = JsonHelper.fromJson(json, ConfigSetting::class.java)
        if (config != null) {
            // Copy appropriate values into our actual preferences
            val editor = Prefs.settingsPreferences.edit()
            for (entry in ConfigSetting.stringConfigFlagsToSharedPrefMap.entries) {
                val key = entry.key
                val value = entry.value
                // Properties are looked up by name through reflection; a missing property or a
                // non-String value passes null to putString for that preference key.
                val member = ConfigSetting::class.memberProperties.firstOrNull { it.name == key }
                val configValue = member?.get(config)
                editor.putString(value, configValue as? String)
            }
            editor.apply()

            // Store the parsed config, then mark it in SharedPreferences so we can read it directly later
            Observable.just(cachedParsedConfig)
                    .subscribeOnIo()
                    .doOnNext {
                        JsonHelper.writeToFile(config, cachedParsedConfig)
                        FlipboardManager.instance.prefs.edit()
                                .putString("pref_key_config_json_last_modified_timestamp", c.cacheHeaders.second)
                                .apply()
                    }
                    .doOnError(ErrorLogger)
                    .subscribe(LoggingDisposableObserver())
        }
        return config
    }

    /**
     * Only called with parsed configs here; only a non-null value is posted to configUpdates.
     */
    private fun updateCachedConfig(value: ConfigSetting?) {
        cachedConfig = value

        if (value != null) {
            configUpdates.post(value)
        }
    }

    /**
     * Runs on each ready emission of the observed file; a file that fails to parse leaves the
     * cached config unchanged.
     */
    private object ConfigFileListener : Consumer<CachedRemoteFile> {
        override fun accept(it: CachedRemoteFile) {
            parseAndStoreConfig(it)?.let { config -> updateCachedConfig(config) }
        }
    }

    /**
     * Prints failures of the background write; the LoggingDisposableObserver also receives the
     * error.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            it.printStackTrace()
        }
    }
}
