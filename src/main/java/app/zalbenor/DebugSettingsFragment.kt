/*
 * Builds a debug preference screen in code. It has a "User Info" category with the user type, UID,
 * UDID and, when one exists, the access token. It also has a "Server" category that shows the Flea
 * base URL. Tapping the UID, UDID or token row copies its value to the clipboard. For anonymous
 * users the UID row is filled asynchronously from a token-info request: TokenUidConsumer sets its
 * summary on success and TokenErrorHandler removes the row on error. The base URL row hands
 * BaseUrlResetAction to the override picker, and that action refreshes the row's summary and
 * clears the cached FleaClient.
 */
package app.zalbenor

import android.content.Context
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.clipboard.copyToClipboardWithToast
import app.rx.LoggingDisposableObserver
import app.util2.nullIfBlank
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import flipboard.boxer.network.FleaClient
import flipboard.boxer.network.FleaHelper
import flipboard.boxer.network.OAuthManager
import flipboard.service.FlipboardManager

/**
 * Fragment which displays various debug preferences.
 */
class DebugSettingsFragment : PreferenceFragmentCompat() {
  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    val context = requireContext()
    val screen = preferenceManager
        .createPreferenceScreen(context) // Create a PreferenceScreen to display all PreferenceCategories in

    // Categories appear in the order they are added, so User Info is shown above Server.
    addUserInfoCategory(context, screen)
    addServerCategory(context, screen)

    setPreferenceScreen(screen) // Display the PreferenceScreen
  }

  /**
   * Displays general server info.
   */
  private fun addServerCategory(context: Context, screen: PreferenceScreen) {
    val serverCategory = PreferenceCategory(context).apply {
      setTitle("Server")
      setIconSpaceReserved(false)

      screen.addPreference(this)
    }

    val baseUrlPref = Preference(context).apply {
      setTitle("Flea base URL")
      setSummary(FleaHelper.baseUrl)
      // this@apply is the base URL preference itself, so the reset action rewrites this row's
      // summary.
      this@apply.setOnPreferenceClickListener { preference ->
        FleaHelper.showBaseUrlOverridePicker(context, BaseUrlResetAction(this@apply))

        true
      }

      setIconSpaceReserved(false)

      serverCategory.addPreference(this)
    }
  }

  /**
   * Displays info about the current user.
   */
  private fun addUserInfoCategory(context: Context, screen: PreferenceScreen) {
    val userInfoCategory = PreferenceCategory(context).apply {
      setTitle("User Info")
      setIconSpaceReserved(false)

      screen.addPreference(this)
    }
    val manager = FlipboardManager.instance
    val isAnonymous = manager.currentUser.isAnonymous()

    // Null when no access token is cached; a null or blank token leaves out the token row and, for
    // anonymous users, removes the UID row.
    val token = OAuthManager.getInstance().cachedAccessToken?.access_token

    val typePref = Preference(context).apply {
      setTitle("User Type")
      setSummary(if (isAnonymous) "Anonymous" else "Logged In")
      setIconSpaceReserved(false)

      userInfoCategory.addPreference(this)
    }
    val uidPref = Preference(context).apply {
      // For anonymous users, or a blank uid, this is null, so the row starts with no summary and
      // tapping it copies nothing until the token lookup fills it in.
      val uid = manager.currentUser.uid?.takeIf { !isAnonymous }?.nullIfBlank()

      setTitle("UID")
      setSummary(uid)

      this@apply.setOnPreferenceClickListener { preference ->
        if (uid != null) {
          context.copyToClipboardWithToast(uid, "UID copied to clipboard!")
        }

        true
      }
      setIconSpaceReserved(false)

      userInfoCategory.addPreference(this)
    }

    if (isAnonymous) {
      // Anonymous users get their uid from the token info; without a token the row is dropped
      if (!token.isNullOrBlank()) {
        // The token-info request is subscribed on an IO scheduler, and its success and error
        // callbacks run after observeOnComputation.
        FleaClient.getInstance().flea.getTokenInfo(token)
            .subscribeOnIo()
            .observeOnComputation()
            .doOnNext(TokenUidConsumer(uidPref))
            .doOnError(TokenErrorHandler(userInfoCategory, uidPref))
            .subscribe(LoggingDisposableObserver())
      } else {
        userInfoCategory.removePreference(uidPref)
      }
    }

    val udidPref = Preference(context).apply {
      // A blank UDID becomes null, so the row shows no summary and a tap copies nothing.
      val udid = manager.udid?.nullIfBlank()

      setTitle("UDID")
      setSummary(udid)

      setOnPreferenceClickListener { preference ->
        if (udid != null) {
          context.copyToClipboardWithToast(udid, "UDID copied to clipboard!")
        }

        true
      }
      setIconSpaceReserved(false)

      userInfoCategory.addPreference(this)
    }

    if (!token.isNullOrBlank()) {
      Preference(context).apply {
        setTitle("Access Token")
        setSummary(token)

        setOnPreferenceClickListener { preference ->
          context.copyToClipboardWithToast(token, "Access token copied to clipboard!")

          true
        }
        setIconSpaceReserved(false)

        userInfoCategory.addPreference(this)
      }
    }
  }
}
