/*
 * Supplies the cached OAuth access token, or "0" when it is missing or blank.
 */
package flipboard.boxer

import flipboard.boxer.network.OAuthManager

object AccessTokenProvider : () -> String {
    override fun invoke(): String {
        return OAuthManager.getInstance().cachedAccessToken?.access_token?.takeIf { it.isNotBlank() } ?: "0"
    }
}
