package app.zalbenor

import androidx.preference.Preference
import flipboard.boxer.network.FleaClient
import flipboard.boxer.network.FleaHelper

/**
 * Updates the shown base URL and clears the cached FleaClient.
 */
internal class BaseUrlResetAction(
    private val preference: Preference
) : () -> Unit {
  override fun invoke() {
    // The URL is re-read rather than passed in, so the row shows what FleaHelper now returns.
    preference.summary = FleaHelper.baseUrl

    FleaClient.clearInstance()
  }
}
