/*
 * Checks whether a host runs a supported ActivityPub service and exposes the outcome through an
 * observable EmbeddedItem state. verifyHost turns loading on, fetches the instance on the IO
 * dispatcher through the repository that matches the service id, then switches to Main. There it
 * clears loading and either records a VerifyError or calls the success callback. Every change
 * replaces state with a copy, and clearError resets the error fields.
 */
package com.flipboard.external

import activitypub.EmbeddedItem
import activitypub.PixelfedRepository
import activitypub.VerifyError
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiError
import api.ApiResult
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon.MastodonRepository

/**
 * A ViewModel for the activity pub enter instance screen.
 */
class ActivityPubInstanceSelectorViewModel(
    private val mastodonRepository: MastodonRepository,
    private val pixelfedRepository: PixelfedRepository
) : ViewModel() {
    /**
     * Compose observes this value, so each copy assigned here triggers recomposition of readers.
     */
    var state: EmbeddedItem by mutableStateOf(EmbeddedItem())

    fun setLoading(loading: Boolean) {
        state = state.copy(isLoading = loading)
    }

    /**
     * Verify that [hostName] is an instance of the service with the given service ID.
     * If successful, the [onVerifySuccess] lambda will be called and be passed this host's name.
     */
    fun verifyHost(
        serviceId: String,
        hostName: String,
        onVerifySuccess: (String) -> Unit
    ) {
        setLoading(true)
        viewModelScope.launch {
            val fetchResponse = withContext(Dispatchers.IO) {
                // Only "mastodon" and "pixelfed" pick a repository; any other id throws
                // IllegalArgumentException.
                when (serviceId) {
                    "mastodon" -> mastodonRepository.fetchInstance(hostName)
                    "pixelfed" -> pixelfedRepository.fetchInstance(hostName)
                    else -> throw IllegalArgumentException("Service $serviceId not supported")
                }
            }

            // Swap back to main thread for view updates
            withContext(Dispatchers.Main) {
                // Loading is cleared before the result is inspected, so it ends false on both the
                // success and failure paths.
                setLoading(false)
                // This is very rudimentary error handling.
                when (fetchResponse) {
                    is ApiResult.Failure -> {
                        // A 404 maps to NO_INSTANCE with the server's message, whatever the error
                        // type.
                        if (fetchResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
                            setVerifyError(
                                VerifyError.NO_INSTANCE,
                                fetchResponse.message
                            )
                        } else {
                            // Network errors give CONNECTION with no message, and Unknown keeps
                            // the message. Any other error type leaves state unchanged.
                            when (fetchResponse.error) {
                                is ApiError.NetworkError -> {
                                    setVerifyError(VerifyError.CONNECTION)
                                }

                                is ApiError.Unknown -> {
                                    setVerifyError(VerifyError.UNKNOWN, fetchResponse.message)
                                }

                                else -> {}
                            }
                        }
                    }

                    is ApiResult.Success -> {
                        // The callback runs on Main with the host name as passed in, and no
                        // earlier error is cleared here.
                        onVerifySuccess(hostName)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Because message defaults to null, a message from an earlier error is overwritten rather than
     * kept.
     */
    private fun setVerifyError(error: VerifyError, message: String? = null) {
        state = state.copy(
            error = error,
            errorMessage = message
        )
    }

    fun clearError() {
        state = state.copy(
            error = VerifyError.NONE,
            errorMessage = null
        )
    }
}
