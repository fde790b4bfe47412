package flipboard.service.external

import android.content.Intent
import androidx.fragment.app.FragmentActivity

/**
 * The part of an outside sign-in flow that belongs to the screen it runs for: a result that arrives after that
 * screen has finished is taken here and dropped, since there is no screen left to hand it to.
 */
open class SignInHandler(private val activity: FragmentActivity) {
    /** True when the result was taken here; the provider hands on only the results this does not take. */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = activity.isFinishing
}
