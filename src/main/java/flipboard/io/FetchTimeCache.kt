package flipboard.io

import cache.DiskCache
import cache.MemoryDiskCache
import flipboard.service.FlipboardManager
import app.json.JsonFileStore
import java.io.File

/**
 * A cache of last fetch timestamps for magazines.
 */
object FetchTimeCache {

    private val userCacheHolder = lazy(UserCacheProvider)

    private fun getUserCache(): MemoryDiskCache = userCacheHolder.value

    /**
     * Set the timestamp of the last fetch for this magazine
     */
    @JvmStatic
    fun recordFetchTime(magazineTarget: String) {
        // This is wall-clock milliseconds, so changing the device clock shifts later comparisons.
        getUserCache().put(magazineTarget, System.currentTimeMillis())
    }

    /**
     * Get the timestamp of the last fetch for this magazine
     */
    fun getFetchTime(magazineTarget: String): Long {
       // A magazine with no record returns 0, which is earlier than any recorded time.
       return getUserCache().get(
            magazineTarget,
            Long::class.java
        ) ?: 0
    }

    private object UserCacheProvider : () -> MemoryDiskCache {
        override fun invoke(): MemoryDiskCache {
            // This lives under cacheDir, so if the system clears it, fetch times fall back to 0.
            val cacheDir = File(FlipboardManager.getInstance().context.cacheDir, "user-cache")
            cacheDir.mkdir()
            return MemoryDiskCache(
                DiskCache(
                    cacheDir,
                    JsonFileStore()
                )
            )
        }

    }
}
