package magazines

import com.flipboard.networking.flap.FlapService
import com.slack.eithernet.ApiResult
import com.flipboard.data.models.Magazine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The magazines whose notifications the user is subscribed to (the bell on a magazine), as the
 * server keeps them. [subscribedIds] holds the remote ids last loaded or changed here.
 */
class MagazineRepository(private val flapService: FlapService) {
    private val subscribed = MutableStateFlow<List<String>>(emptyList())
    val subscribedIds: StateFlow<List<String>> = subscribed

    /** The subscribed magazines from the server, or null when the request failed. */
    suspend fun getSubscribedMagazines(): List<Magazine>? {
        val result = flapService.getSubscribedMagazines()
        val magazines = (result as? ApiResult.Success)?.value?.takeIf { it.success }?.let { it.items ?: emptyList() }
        magazines?.let { list -> subscribed.value = list.map { it.remoteId } }
        return magazines
    }

    suspend fun load() {
        getSubscribedMagazines()
    }

    /** Turns the notifications of [remoteIds] on or off; true when the server did it. */
    suspend fun setSubscribed(enabled: Boolean, remoteIds: List<String>): Boolean {
        val sections = remoteIds.joinToString(",")
        val result = if (enabled) flapService.setNotificationsEnabled(sections) else flapService.setNotificationsDisabled(sections)
        val done = (result as? ApiResult.Success)?.value?.success == true
        if (done) {
            subscribed.value = if (enabled) (subscribed.value + remoteIds).distinct() else subscribed.value - remoteIds.toSet()
        }
        return done
    }

    suspend fun updateNotifications(enabled: Boolean, remoteIds: List<String>): Boolean = setSubscribed(enabled, remoteIds)

    /** Whether the notifications of the magazine [remoteId] are on, as the server has them now. */
    suspend fun getNotificationsEnabled(remoteId: String?): Boolean {
        load()
        return remoteId != null && remoteId in subscribed.value
    }
}
