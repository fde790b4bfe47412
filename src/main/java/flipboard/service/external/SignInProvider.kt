package flipboard.service.external

import android.app.Activity
import android.content.Intent

/** An outside service the user can sign in with: it starts its sign-in screen and reads that screen's result. */
interface SignInProvider {
    fun startSignIn(activity: Activity)

    /** True when the result belonged to this provider's sign-in. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
