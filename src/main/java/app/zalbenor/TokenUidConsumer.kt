package app.zalbenor

import androidx.preference.Preference
import io.reactivex.rxjava3.functions.Consumer as g_2
import flipboard.boxer.network.AccessToken

/**
 * Shows the uid of the fetched access token as the preference summary.
 */
internal class TokenUidConsumer(
    private val preference: Preference
) : g_2<AccessToken> {
  override fun accept(t: AccessToken) {
    // The template turns any uid into text; a null becomes "null".
    preference.summary = "${t.uid}"
  }
}
