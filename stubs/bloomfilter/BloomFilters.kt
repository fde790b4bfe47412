// Stand-in for the ad identity (ATS) SDK's deal bloom filters (the SDK is not served by any registry): the
// filters are files in the SDK's bloom filter folder; this stand-in downloads none (no placement of the
// replacement server lists deals), so a sync online finds nothing missing and one offline fails.
package bloomfilter

import android.app.DownloadManager
import android.content.ContentResolver
import ats.helper.AtsSdkHolder
import com.selmemex.ats.database.AtsDatabase
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.LRAtsConfiguration
import network.ApiClient
import selmemex.storage.ConfigurationStorage
import java.io.File

internal class BloomFilterSyncer(
    val configRepository: AtsSdkHolder?,
    val configuration: LRAtsConfiguration?,
    val apiClient: ApiClient,
    val downloadManager: DownloadManager?,
    val contentResolver: ContentResolver?,
    val directory: File,
)

internal class BloomFilterDatabase(val database: AtsDatabase?)

internal open class BloomFilterService(
    private val syncer: BloomFilterSyncer,
    private val bloomFilterDatabase: BloomFilterDatabase,
    private val storage: ConfigurationStorage?,
) {
    private val filters = mutableListOf<File>()

    fun loadBloomFilterList() {
        filters.clear()
        filters += syncer.directory.listFiles().orEmpty()
    }

    fun syncBloomFilters(noInternetConnection: Boolean): BloomFilterSyncStatus =
        if (noInternetConnection) BloomFilterSyncStatus.ERROR else BloomFilterSyncStatus.FULL

    fun syncDealIds(noInternetConnection: Boolean): DealIDStatus =
        if (noInternetConnection) DealIDStatus.OFFLINE else DealIDStatus.FULL

    fun clearCache() = filters.clear()
}
