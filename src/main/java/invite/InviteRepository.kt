package invite

import flipboard.model.Invite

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

    companion object {
        @JvmStatic
        val instance = InviteRepository()
    }
}
