/*
 * Lets takeUntil end the category-map stream once the current user is logged out; the file itself
 * is never inspected.
 */
package flipboard.boxer

import flipboard.service.CachedRemoteFile
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.functions.Predicate

object SignedOutPredicate : Predicate<CachedRemoteFile> {
    override fun test(it: CachedRemoteFile): Boolean {
        return !FlipboardManager.instance.currentUser.isLoggedIn
    }
}
