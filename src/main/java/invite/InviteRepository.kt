package invite

import flipboard.model.Invite
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The invitations to contribute that feeds brought, by the section they came with; a refused one
 * is kept as flipboard.model.invalidInvite with its failure message.
 */
class InviteRepository {
    private val invites = HashMap<String, Invite>()

    fun saveInvite(sectionId: String, invite: Invite) {
        synchronized(invites) { invites[sectionId] = invite }
    }

    fun getInvite(sectionId: String?): Invite? = synchronized(invites) { invites[sectionId] }

    fun removeInvite(sectionId: String?) {
        synchronized(invites) { invites.remove(sectionId) }
    }

    /** Accepts the invitation to contribute to [magazineTarget]; null when the server could not be asked. */
    suspend fun acceptInvite(magazineTarget: String, inviteToken: String): FlipboardBaseResponse? =
        withContext(Dispatchers.IO) {
            runCatching {
                FlipboardManager.instance.apiClient.flapNetwork.acceptContributorInvite(magazineTarget, inviteToken).blockingFirst()
            }.getOrNull()
        }

    companion object {
        @JvmStatic
        val instance = InviteRepository()
    }
}
