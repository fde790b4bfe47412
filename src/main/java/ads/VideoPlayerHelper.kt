/*
 * Decides how a video URL is played and keeps a cached set of cookies for one video domain.
 * resolvePlaybackType tries YouTube first. Next it tries native playback, chosen when an H.264 URL
 * exists or the config allows the path's extension or the MIME type. It then rejects one host and
 * otherwise falls back to a web view. refreshFtvCache fetches the cookie endpoint when the cached
 * set is empty or a day old. FtvSetSaver stores the result and a timestamp in the settings
 * preferences, which getFtvSet reads.
 */
package ads

import android.net.Uri
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.Request
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import app.rx.LoggingDisposableObserver

object VideoPlayerHelper {
    private val CACHE_TTL_MILLIS = TimeUnit.DAYS.toMillis(1)

    @JvmStatic
    fun canShowVideo(): Boolean {
        // Video is allowed only when the network manager reports the network as neither restricted
        // nor paused.
        return !FlipboardManager.instance.networkManager.isRestricted() && !FlipboardManager.instance.networkManager.isPaused
    }

    /**
     * Requests the cookie endpoint and keeps the name=value part of each cookie set for the video domain.
     */
    @JvmStatic
    private fun fetchCookieDomains(): Set<String> {
        // The call runs synchronously, so this must run off the main thread, as refreshFtvCache
        // arranges through subscribeOnIo. A failed call throws, which ends that observable with an
        // error.
        val request = Request.Builder()
                .url("https://c.ms.news.example/c")
                .build()
        val eligibleDomains = mutableSetOf<String>()
        FlipboardManager.instance.apiClient.flapApiClient.newCall(request).execute().use {
            it.headers.values("Set-Cookie").forEach { setCookie ->
                if (setCookie.contains("Domain=ms.news.example")) {
                    // Keeps only the text before the first semicolon: "a=b; Path=/" gives "a=b".
                    // Duplicate pairs collapse in the set.
                    eligibleDomains.add(setCookie.split(';')[0])
                }
            }
        }
        return eligibleDomains.toSet()
    }

    fun getFtvSet(): Set<String>? {
        // null when no set has been saved yet.
        return PreferencesStore.getSettingsPreferences().getStringSet("pref_key_ftv_c_set", null)
    }

    enum class VideoPlaybackType(val usageName: String) {
        NATIVE("watchview"),
        YOUTUBE_API("youtubeApi"),
        YOUTUBE_APP("youtubeApp"),
        YOUTUBE_WEBVIEW("youtubeWebview"),
        WEBVIEW("webview"),
        INVALID("invalid")
    }

    fun resolvePlaybackType(videoUrl: String?, mimeType: String?, service: String?, h264Url: String?): VideoPlaybackType {
        if (videoUrl == null) return VideoPlaybackType.INVALID

        val uri = Uri.parse(videoUrl)
        val host = uri.host
        return when {
            // YouTube is checked before every other rule. The app is used when getAppAvailability
            // returns 1, otherwise the web view.
            service == "youtube" || host?.contains("youtube.com") == true -> if (YouTubeHelper.getAppAvailability() == 1) VideoPlaybackType.YOUTUBE_APP else VideoPlaybackType.YOUTUBE_WEBVIEW
            // An H.264 URL alone is enough for native playback, even when the main URL's extension
            // and MIME type are not allowed.
            h264Url != null || isSupportedVideo(uri, mimeType) -> VideoPlaybackType.NATIVE
            // A URL on this host that is neither YouTube nor playable natively is reported INVALID
            // rather than opened in a web view.
            host?.contains("news.example") == true -> VideoPlaybackType.INVALID
            else -> VideoPlaybackType.WEBVIEW
        }
    }

    fun isSupportedVideo(videoUri: Uri, mimeType: String?): Boolean {
        // A null path never matches an extension, and a null MIME type never matches the MIME
        // list.
        return ConfigSettingsLoader.getConfig().allowedVideoFileExtensions.any {
            videoUri.path?.endsWith(it) == true
        } || mimeType != null && ConfigSettingsLoader.getConfig().allowedVideoMimeTypes.contains(mimeType)
    }

    fun refreshFtvCache(waiting: Boolean) {
        // Users without a uid never trigger a fetch.
        if (!FlipboardManager.instance.currentUser.hasUid()) return
        val lastFetchTimestamp = PreferencesStore.getSettingsPreferences().getLong("pref_key_ftv_c_last_fetch_timestamp", 0L)

        // With waiting true, the freshness check is skipped and a fetch always starts.
        if (!waiting) {
            val existingFetchedSet = getFtvSet()
            // Bounce early while a non-empty cached set is still fresh.
            if (!existingFetchedSet.isNullOrEmpty() && System.currentTimeMillis() - lastFetchTimestamp < CACHE_TTL_MILLIS) return
        }
        // The fetch runs on an IO thread and the save on a computation thread. This method returns
        // at once, and any error reaches the LoggingDisposableObserver, not the caller.
        Observable.fromCallable { fetchCookieDomains() }
                .subscribeOnIo()
                .observeOnComputation()
                .doOnNext(FtvSetSaver)
                .subscribe(LoggingDisposableObserver())
    }

    /**
     * Writes the set and the current time in one edit, so the one-day check in refreshFtvCache
     * counts from the last successful fetch.
     */
    private object FtvSetSaver : Consumer<Set<String>> {
        private fun saveFetchedSet(fetched: Set<String>) {
            PreferencesStore.getSettingsPreferences().edit().let {
                it.putStringSet("pref_key_ftv_c_set", fetched)
                it.putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
                it.apply()
            }
        }

        override fun accept(fetchedSet: Set<String>) {
            saveFetchedSet(fetchedSet)
        }
    }
}
