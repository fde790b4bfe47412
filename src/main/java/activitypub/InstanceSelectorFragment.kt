/*
 * Builds the Mastodon connect screen in Compose and drives its login path. The UI's login callback
 * asks the connect view model to verify the host, and that view model's callback hands the host to
 * connectAccount. connectAccount asks the server to connect the account, refreshes the user and
 * closes the activity. The selector view model's loading flag is the state that the UI and this
 * path share.
 */
package activitypub

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.mastodon.connect.MastodonConnectUi
import com.flipboard.external.ActivityPubInstanceSelectorViewModel
import com.flipboard.external.mastodon.MastodonConnectViewModel
import com.slack.eithernet.ApiResult
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardRequestService
import kotlinx.coroutines.launch
import messages.AppLogger

/**
 * Connecting a Mastodon account ([MastodonConnectUi]): the instance the user names is checked
 * ([ActivityPubInstanceSelectorViewModel]) and kept ([MastodonConnectViewModel]), the server connects the user's
 * account there (`verifyMastodonHost`), and once the user's accounts are read again the screen ends with RESULT_OK.
 */
class InstanceSelectorFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity()
        // Both view models come from the activity's ViewModelProvider. They outlive this
        // fragment's view and are the same instances that any other fragment of this activity
        // gets.
        val selector = ViewModelProvider(activity)[ActivityPubInstanceSelectorViewModel::class.java]
        val connect = ViewModelProvider(activity)[MastodonConnectViewModel::class.java]
        return ComposeView(activity).apply {
            setContent {
                MastodonConnectUi(
                    viewModel = selector,
                    username = FlipboardManager.instance.currentUser.getAccount("flipboard")?.username,
                    onShowMastodonLogin = { host -> connect.verifyMastodonHost(host) { connectAccount(selector, it) } },
                    onShowMastodonRequestAccount = { ads.IntentFactory.openWebPage(activity, "Mastodon", "https://joinmastodon.org/servers", "mastodon_connect") },
                    onShowFediverseInfo = { ads.IntentFactory.openWebPage(activity, "Mastodon", "https://joinmastodon.org", "mastodon_connect") },
                    onHelpClicked = { ads.HelpshiftSupport.showFaqs(activity) },
                    handleBackPress = { activity.finish() },
                )
            }
        }
    }

    /**
     * Loading is turned on before the request and turned off only when the connection fails. On
     * success the activity finishes while it still shows loading. The coroutine runs in the
     * fragment's lifecycle scope, so it is cancelled if the fragment is destroyed first.
     */
    private fun connectAccount(selector: ActivityPubInstanceSelectorViewModel, host: String) {
        selector.setLoading(true)
        lifecycleScope.launch {
            val result = FlipboardManager.instance.apiClient.flapSuspendService.verifyMastodonHost(host)
            // Both layers must succeed. A Success whose value is not isSuccess goes to the else
            // branch, which toasts that value's message. A Failure result toasts the generic error
            // string.
            if (result is ApiResult.Success && result.value.isSuccess) {
                FlipboardManager.instance.currentUser.refreshUserInfo(object : FlipboardRequestService.Callback<Any?> {
                    override fun onSuccess(result: Any?) = finishWith(Activity.RESULT_OK)
                    override fun onFailure(message: String?) = finishWith(Activity.RESULT_CANCELED)
                })
            } else {
                selector.setLoading(false)
                activity?.let { AppLogger.showToast(it, (result as? ApiResult.Success)?.value?.message ?: it.getString(flipboard.core.R.string.something_wrong_error_message)) }
            }
        }
    }

    private fun finishWith(resultCode: Int) {
        // The result code is set before finish so the calling screen receives it. Posting to the
        // UI thread covers a refresh callback that arrives off the main thread. If the fragment is
        // already detached, activity is null and nothing happens.
        activity?.runOnUiThread {
            activity?.setResult(resultCode)
            activity?.finish()
        }
    }
}
