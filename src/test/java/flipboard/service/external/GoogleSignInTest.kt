/*
 * Checks GoogleApiHelper's sign-in round trip. startSignIn launches an activity for result with
 * the request code given to the constructor. onActivityResult turns each answer for that code into
 * one call on the SignInResultListener, and it returns false for other request codes. The listener
 * below records each call as a string, so the whole order of outcomes can be compared at the end.
 */
package flipboard.service.external

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import ads.SignInManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Sign-in with Google (issue 17): GoogleApiHelper starts Google's sign-in screen (play-services-auth) for its request
 * code and hands that screen's answer to the account screen's listener.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleSignInTest {
    /**
     * Outcomes, in the order the helper reported them.
     */
    private val outcomes = ArrayList<String>()
    private val accountScreen = object : SignInResultListener {
        override fun onSignInSuccess(serviceId: String, token: String, tokenType: String, tokenSecret: String?) {
            outcomes += "signed in $serviceId $tokenType $token"
        }

        override fun onSignInFailure(serviceId: String, message: String?, errorType: String) {
            outcomes += "failed $serviceId $errorType"
        }

        override fun onSignInCancelled(method: SignInManager.SignInMethod) {
            outcomes += "cancelled $method"
        }
    }

    @Test
    fun signInOpensGooglesScreenAndHandsItsAnswerToTheAccountScreen() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Request code 7 is the code that the started activity and the results below must carry.
        val helper = GoogleApiHelper(activity, GoogleApiHelper.AuthScope.YouTube, 7, accountScreen)
        helper.startSignIn(activity)
        // the auto-managed client connects once the looper runs (its check answers on the main thread): it needs the
        // manifest's Play services version
        flipboard.boxer.AppHarness.settle(300)
        // The sign-in intent resolves to an activity in the app's own package, so the test
        // compares the package name rather than a class.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        assertEquals(activity.packageName, started.intent.component!!.packageName)

        val account = GoogleSignInAccount.zab("""{"id":"42","email":"ann@example.com","serverAuthCode":"code-1","expirationTime":9999999999,"obfuscatedIdentifier":"o42","grantedScopes":[]}""")
        // Three answers give three outcomes. An account with a server auth code signs in with that
        // code as an authCode token. An OK result with no account fails as empty_token. A cancel
        // reports the google sign-in method.
        helper.onActivityResult(activity, 7, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        helper.onActivityResult(activity, 7, Activity.RESULT_OK, Intent())
        helper.onActivityResult(activity, 7, Activity.RESULT_CANCELED, null)
        // Code 8 was never requested, so the helper leaves it unhandled and adds no outcome.
        assertFalse(helper.onActivityResult(activity, 8, Activity.RESULT_OK, null))
        assertEquals(listOf("signed in googleplus authCode code-1", "failed googleplus empty_token", "cancelled google"), outcomes)
    }
}
