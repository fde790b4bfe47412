/*
 * Runs Google sign-in through Play Services and hands the resulting server auth code to a
 * SignInResultListener. The GoogleApiClient is built lazily on first use. Its options ask for the
 * id, the email and a server auth code, plus any extra OAuth scopes that AuthScope selects, and
 * the activity auto-manages it. startSignIn signs out first and launches the sign-in intent under
 * requestCode. onActivityResult then receives the matching result, reports success, failure or
 * cancellation, and signs out again after a RESULT_OK. The companion function reports whether Play
 * Services is usable on the device.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Scope

import flipboard.toolbox.usage.UsageEvent
import ads.SignInManager as AccountHelper

class GoogleApiHelper(activity: FragmentActivity, authScope: AuthScope,
                      private val requestCode: Int,
                      private val resultListener: SignInResultListener) : SignInHandler(activity), SignInProvider {
    private val apiClient by lazy {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).run {
            requestId()
            requestEmail()

            requestServerAuthCode("GOOGLE_SERVER_CLIENT_ID_PLACEHOLDER")

            // SignInOnly takes the else branch, so it adds no scopes beyond the id, the email and
            // the server auth code.
            when (authScope) {
                GoogleApiHelper.AuthScope.GooglePlus -> {
                    requestScopes(Scope("https://www.googleapis.com/auth/plus.circles.read"),
                            Scope("https://www.googleapis.com/auth/plus.circles.write"),
                            Scope("https://www.googleapis.com/auth/plus.stream.read"),
                            Scope("https://www.googleapis.com/auth/plus.stream.write"))
                }
                GoogleApiHelper.AuthScope.YouTube -> {
                    requestScopes(Scope("https://www.googleapis.com/auth/youtube"))
                }
                else -> {
                }
            }
            build()
        }
        // enableAutoManage ties the client's connect and disconnect to the activity's lifecycle;
        // with a null listener, unresolved connection failures are not reported here.
        GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()
    }

    private fun signOut() {
        // When the client is not connected, the sign-out is skipped and does nothing.
        if (apiClient.isConnected) {
            Auth.GoogleSignInApi.signOut(apiClient)
        }
    }

    enum class AuthScope {
        SignInOnly,
        GooglePlus,
        YouTube
    }

    override fun startSignIn(activity: Activity) {
        signOut()
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient)
        activity.startActivityForResult(signInIntent, requestCode)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        var handled = true
        // The base handler looks first. Only when it declines is this requestCode checked, and a
        // match counts as handled whatever the result code is.
        if (!super.onActivityResult(requestCode, resultCode, data)) {
            if (requestCode == this.requestCode) {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val result = data?.let { Auth.GoogleSignInApi.getSignInResultFromIntent(it) }
                        // A null intent, a failed result or a missing account all leave no auth
                        // code, which is then reported as an empty_token failure.
                        val googleSignInAccount = if (result != null && result.isSuccess && result.signInAccount != null) result.signInAccount else null

                        val authToken = googleSignInAccount?.serverAuthCode
                        if (authToken != null) {
                            resultListener.onSignInSuccess("googleplus", authToken, "authCode", null)
                        } else {
                            resultListener.onSignInFailure("googleplus", null, UsageEvent.EventDataType.empty_token.name)
                        }

                        // Runs after both the success and the failure report of a RESULT_OK.
                        signOut()
                    }
                    Activity.RESULT_CANCELED -> {
                        resultListener.onSignInCancelled(AccountHelper.SignInMethod.google)
                    }
                    else -> {
                        // do nothing
                    }
                }
            } else {
                handled = false
            }
        }
        return handled
    }

    companion object {
        fun isPlayServicesAvailable(context: Context): Boolean {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }
}
