package app.zalbenor

import androidx.preference.Preference
import io.reactivex.rxjava3.functions.Consumer
import flipboard.boxer.network.AccessToken

/**
 * Shows the uid of the fetched access token as the preference summary.
 */
internal class TokenUidConsumer(
    private val preference: Preference
) : Consumer<AccessToken> {
  override fun accept(t: AccessToken) {
    // The template turns any uid into text; a null becomes "null".
    preference.summary = "${t.uid}"
  }
}
