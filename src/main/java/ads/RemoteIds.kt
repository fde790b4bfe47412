package ads

import android.net.Uri

/**
 * The id part of a remote id: the last path segment once the escapes are decoded, e.g.
 * "flipboard/curator%2Fmagazine%2Fab%3Am%3A42" gives "ab:m:42". A remote id without '/' is its own id.
 */
fun remoteIdToId(remoteId: String): String = Uri.decode(remoteId).substringAfterLast('/')

object RemoteIdUtil {
    /** The remote id without its "auth/" prefix (the signed-in form of a section's id). */
    @JvmStatic
    fun getAuthStrippedRemoteId(remoteId: String): String = remoteId.removePrefix("auth/")
}
