/*
 * Holds the state of the Mastodon connect flow, which is the current screen, loading flag, error
 * and instance, in a single Compose state value. Each change replaces that value with a copy, so
 * observers see whole snapshots. Host verification sets loading, runs the repository check on the
 * IO dispatcher, then on Main clears loading and either calls the login callback or records a
 * mapped error. Back presses from the secondary screens return to account confirmation.
 */
package com.flipboard.external.mastodon

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodonmodel.MastodonConnectState
import mastodonmodel.MastodonError
import mastodonmodel.MastodonScreen
import mastodon.MastodonRepository

class MastodonConnectViewModel(
    private val mastodonRepository: MastodonRepository
) : ViewModel() {
    /**
     * The flow opens on account confirmation, so back presses are not consumed until another
     * screen is set.
     */
    private val state = mutableStateOf(MastodonConnectState(screen = MastodonScreen.ACCOUNT_CONFIRMATION))

    private fun setError(error: MastodonError) {
        updateState(getState().copy(error = error))
    }

    private fun setLoading(loading: Boolean) {
        updateState(getState().copy(loading = loading))
    }

    private fun updateState(newState: MastodonConnectState) {
        state.value = newState
    }

    init {
        // The repository's stored instance is copied into the state once, when the view model is
        // constructed.
        updateState(getState().copy(instance = mastodonRepository.getInstance()))
    }

    /**
     * Returns true when the press was handled here by going back to account confirmation, and
     * false to let the caller handle it.
     */
    fun onBackPressed(): Boolean {
        return when (getState().screen) {
            MastodonScreen.ACCOUNT_CONFIRMATION -> {
                false
            }
            MastodonScreen.SIGN_UP_INFORMATION, MastodonScreen.ENTER_INSTANCE -> {
                updateState(getState().copy(screen = MastodonScreen.ACCOUNT_CONFIRMATION))
                true
            }
        }
    }

    fun verifyMastodonHost(
        hostName: String,
        onShowMastodonLogin: (hostName: String) -> Unit
    ) {
        // Loading is set before the coroutine starts, so the UI shows it right away.
        setLoading(true)
        viewModelScope.launch {
            val verifyResult = withContext(Dispatchers.IO) {
                mastodonRepository.verifyHost(hostName)
            }

            // State updates and the login callback run on Main.
            withContext(Dispatchers.Main) {
                setLoading(false)
                // A result that is neither Success nor Failure only clears loading.
                if (verifyResult is MastodonRepository.Result.Success) {
                    onShowMastodonLogin(hostName)
                } else if (verifyResult is MastodonRepository.Result.Failure) {
                    when (verifyResult.error) {
                        is MastodonRepository.Error.Connection -> setError(MastodonError.CONNECTION)
                        is MastodonRepository.Error.NoInstance -> setError(MastodonError.NO_INSTANCE)
                        is MastodonRepository.Error.Unknown -> setError(MastodonError.UNKNOWN)
                    }
                }
            }
        }
    }

    fun setScreen(screen: MastodonScreen) = updateState(getState().copy(screen = screen))
    /**
     * Clearing sets the error to NONE rather than null.
     */
    fun clearError() = updateState(getState().copy(error = MastodonError.NONE))
    fun getState() = state.value
}
