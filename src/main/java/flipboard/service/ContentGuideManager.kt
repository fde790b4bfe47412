/*
 * Loads the content guide file from FileStore, parses its JSON and keeps the latest valid guide's
 * editions and current edition in this singleton, while posting the guide to guideSubject.
 * fetchContentGuide chains parsing, storing and error logging, so the stored state changes only
 * when a subscriber runs the returned Observable and the file holds at least one section and one
 * edition. Language and locale are read from and written to settings preferences. Each falls back
 * to a device or override default when its key is absent.
 */
package flipboard.service

import android.util.Log
import app.di.LocaleOverride
import app.json.JsonHelper
import app.rx.EventBus
import app.rx.ValueHolder
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.util.Locale

object ContentGuideManager {
    
    /**
     * Receives a holder only when a fetched guide passes validation; empty or unparsable files
     * post nothing.
     */
    @JvmStatic
    val guideSubject = EventBus<ContentGuideHolder>()
    
    /**
     * The current language code only, such as "en"
     */
    @JvmStatic
    val language: String
        get() = PreferencesStore.getSettingsPreferences().getString("content_guide_language", null)
                ?: Locale.getDefault().language
    
    /**
     * The current locale
     */
    @JvmStatic
    val locale: String
        get() = PreferencesStore.getSettingsPreferences().getString("content_guide_locale", null)
                ?: LocaleOverride.getLocaleOverrideOrDefault()
                
    @JvmStatic
    fun setLanguage(value: String) {
        val edit = PreferencesStore.getSettingsPreferences().edit()
        // Storing "use_system_default" removes the key, so language falls back to the device
        // language instead of keeping a literal value.
        if (value == "use_system_default") {
            edit.remove("content_guide_language")
        } else {
            edit.putString("content_guide_language", value)
        }
        edit.apply()
    }
    
    @JvmStatic
    fun setLocale(value: String) {
        val edit = PreferencesStore.getSettingsPreferences().edit()
        // Same sentinel handling as setLanguage: removing the key lets locale fall back to
        // LocaleOverride.
        if (value == "use_system_default") {
            edit.remove("content_guide_locale")
        } else {
            edit.putString("content_guide_locale", value)
        }
        edit.apply()
    }

    /**
     * Replaced, not merged, on each valid fetch; stays empty until the first one.
     */
    var editions: List<ConfigEdition> = emptyList()
        
    @JvmStatic
    var currentEdition: ConfigEdition? = null
        
    @JvmStatic
    fun fetchContentGuide(): Observable<ValueHolder<flipboard.model.ConfigContentGuide?>> {
        return FileStore.fetch(FileType.CONTENT_GUIDE).toObservable()
            .map(ContentGuideParser)
            .doOnNext(ContentGuideStorer)
            .doOnError(ContentGuideErrorLogger)
    }
    
    private object ContentGuideParser : Function<FileEvent, ValueHolder<flipboard.model.ConfigContentGuide?>> {
        override fun apply(fileEvent: FileEvent): ValueHolder<flipboard.model.ConfigContentGuide?> {
            val contentGuide = (fileEvent as? BytesFileEvent)
                ?.bytes
                ?.let { bytes -> JsonHelper.fromJson(bytes, flipboard.model.ConfigContentGuide::class.java) }
                
            // Both lists must be non-empty. A guide with sections but no editions, or a non-bytes
            // file event, yields an empty ValueHolder rather than an error.
            val hasValidContent = contentGuide?.sections?.isNotEmpty() == true &&
                contentGuide.editions?.isNotEmpty() == true
                
            return ValueHolder(if (hasValidContent) contentGuide else null)
        }
    }
    
    private object ContentGuideStorer : Consumer<ValueHolder<flipboard.model.ConfigContentGuide?>> {
        override fun accept(optionalConfigContentGuide: ValueHolder<flipboard.model.ConfigContentGuide?>) {
            optionalConfigContentGuide.value?.let { contentGuide ->
                editions = contentGuide.editions
                // Picks the first edition flagged currentEdition; if none is flagged this becomes
                // null, even when an earlier fetch had set it.
                currentEdition = contentGuide.editions.firstOrNull { it.currentEdition }
                guideSubject.post(ContentGuideHolder(contentGuide))
            }
        }
    }
    
    /**
     * Runs through doOnError, so it only logs; the error still reaches the caller's subscriber.
     */
    private object ContentGuideErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            val log = FileStore.logger
            if (log.isEnabled) {
                Log.d(
                    if (log == Logger.main) Logger.tag else "${Logger.tag}: ${log.name}",
                    "[${FileType.CONTENT_GUIDE.filename}] Error parsing file",
                    t
                )
            }
        }
    }
}
