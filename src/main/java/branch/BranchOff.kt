package branch

import android.app.Activity
import android.content.Context
import com.flipboard.data.models.BranchProperties
import embedded.EmbeddedItem

/**
 * Branch attribution switched off, as the app runs when its setup gives no provider: no session is
 * started, no link brought the user in, so there is no invite or topic to hand on.
 */
object BranchOff : BranchProvider {
    override val isActive: Boolean get() = false
    override val isUser: Boolean get() = false
    override fun setup(activity: Activity, onProperties: (BranchProperties?) -> Unit) = onProperties(null)
    override fun whenReady(activity: Activity, onReady: () -> Unit) = onReady()
    override fun find(context: Context): BranchProvider.BranchInfo? = null
    override fun getInvite(context: Context): EmbeddedItem? = null
    override fun getBranchProperties(context: Context): EmbeddedItem? = null
}
