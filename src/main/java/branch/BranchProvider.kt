package branch

import android.app.Activity
import android.content.Context
import com.flipboard.data.models.BranchProperties
import embedded.EmbeddedItem

/**
 * The app's access to Branch deep-link attribution: whether it is on, what link (if any) brought
 * the user in, and the invite or topic that link carries.
 */
interface BranchProvider {
    /** The topic a Branch link points to, with the link's properties. */
    data class BranchInfo(val remoteId: String, val displayName: String, val branchData: BranchProperties?)

    /** Whether Branch attribution is enabled. */
    val isActive: Boolean

    /** Whether the user came in through a Branch link. */
    val isUser: Boolean

    /** Starts a Branch session for [activity]; [onProperties] gets the link properties, or null without a link. */
    fun setup(activity: Activity, onProperties: (BranchProperties?) -> Unit)

    /** Runs [onReady] once the Branch session of [activity] has its answer. */
    fun whenReady(activity: Activity, onReady: () -> Unit)

    fun find(context: Context): BranchInfo?

    /** The invite carried by the link, or null. */
    fun getInvite(context: Context): EmbeddedItem?

    /** The properties of the link as an invite item, or null without a link. */
    fun getBranchProperties(context: Context): EmbeddedItem?
}
