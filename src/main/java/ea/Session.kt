package ea

import android.app.Activity
import android.content.Context
import branch.BranchProvider
import embedded.EmbeddedItem
import ja.SessionInfo
import ja.SessionProperties
import kotlinx.coroutines.runBlocking

/**
 * A deep-link attribution session (Branch) as the app module hands it out: the app's [BranchProvider],
 * answered from the session's state. A session that is not active hands on no link, invite or properties.
 */
interface Session : BranchProvider {
    /** The topic the link of this session points to, for the link's [properties]; null without a link. */
    suspend fun fetchSession(context: Context, properties: SessionProperties): SessionInfo?

    /** Starts the session for [activity]; [onSessionInitialized] gets the link it found. */
    fun initialize(activity: Activity, onSessionInitialized: (SessionInfo) -> Unit)

    /** The session is not taken up: what it would have handed on (the link's invite) is dropped. */
    fun skipSession(context: Context): EmbeddedItem?

    fun isSessionActive(): Boolean

    override val isActive: Boolean get() = isSessionActive()

    override val isUser: Boolean get() = isSessionActive()

    override fun setup(activity: Activity, onProperties: (SessionProperties?) -> Unit) =
        if (isSessionActive()) initialize(activity) { onProperties(it.branchData) } else onProperties(null)

    override fun whenReady(activity: Activity, onReady: () -> Unit) =
        if (isSessionActive()) initialize(activity) { onReady() } else onReady()

    override fun find(context: Context): SessionInfo? =
        if (isSessionActive()) runBlocking { fetchSession(context, SessionProperties(null, null)) } else null

    override fun getInvite(context: Context): EmbeddedItem? = skipSession(context)

    override fun getBranchProperties(context: Context): EmbeddedItem? = skipSession(context)
}
