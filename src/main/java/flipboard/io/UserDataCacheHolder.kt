/*
 * Exposes one lazily built MemoryDiskCache over a JSON-backed DiskCache for user data. Its
 * directory sits under the app's files dir rather than the cache dir, so Android does not clear it
 * to free space.
 */
package flipboard.io

import cache.DiskCache
import cache.MemoryDiskCache
import flipboard.service.FlipboardManager
import app.json.JsonFileStore
import java.io.File

fun getUserDataCache(): MemoryDiskCache {
    return getUserDataCacheInternal()
}

private val userDataCacheLazy: Lazy<MemoryDiskCache> = lazy(UserDataCacheProvider)

private fun getUserDataCacheInternal(): MemoryDiskCache = userDataCacheLazy.value

private object UserDataCacheProvider : () -> MemoryDiskCache {
    override fun invoke(): MemoryDiskCache {
        val dir = File(FlipboardManager.getInstance().context.filesDir, "user-data-cache")
        dir.mkdir()
        return MemoryDiskCache(
            DiskCache(
                dir,
                JsonFileStore()
            )
        )
    }
}
