// Stand-in for the ad identity (ATS) SDK's deal store (the SDK is not served by any registry): the deal ids
// matched on this device, in memory (no filter is downloaded here, see bloomfilter/BloomFilters.kt).
package deals

import com.selmemex.ats.database.AtsDatabase

internal open class DealRepository(private val database: AtsDatabase?) {
    private val deals = mutableSetOf<String>()

    fun clearDeals() = deals.clear()
}
