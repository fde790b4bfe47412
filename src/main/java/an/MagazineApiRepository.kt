package an

import flipboard.model.Commentary
import flipboard.model.Magazine
import flipboard.service.FlapNetwork
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A magazine's info and its contributors as the curator API gives them, for the magazine info
 * screen. A failed request gives null (or an empty list) and the screen keeps what it shows.
 */
class MagazineApiRepository(private val flapNetwork: FlapNetwork) {

    /**
     * The magazine with this target among those the user owns or contributes to, as the server
     * lists them now; null when it is neither or the request failed.
     */
    suspend fun fetchMagazine(magazineTarget: String): Magazine? = withContext(Dispatchers.IO) {
        val uid = FlipboardManager.instance.user.uid
        runCatching {
            val owned = flapNetwork.getUserMagazines(uid).blockingFirst().magazines.orEmpty()
            owned.firstOrNull { it.magazineTarget == magazineTarget }
                ?: flapNetwork.getContributorMagazines(uid).blockingFirst().magazines.orEmpty()
                    .firstOrNull { it.magazineTarget == magazineTarget }
        }.getOrNull()
    }

    /** Who contributes to the magazine [sectionId]; empty when the request failed. */
    suspend fun fetchContributors(sectionId: String): List<Commentary> = withContext(Dispatchers.IO) {
        runCatching { flapNetwork.magazineContributors(sectionId).blockingFirst().contributors.orEmpty() }.getOrDefault(emptyList())
    }

    /** Takes the user [userId] off the magazine [magazineTarget]; true when the server did it. */
    suspend fun removeContributor(magazineTarget: String, userId: String): Boolean = withContext(Dispatchers.IO) {
        runCatching { flapNetwork.removeContributor(magazineTarget, userId).blockingFirst()["success"] == true }.getOrDefault(false)
    }
}
