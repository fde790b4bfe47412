package flipboard.service.external

import ads.SignInManager

/** The account screen that an outside sign-in hands its outcome to. */
interface SignInResultListener {
    /** The service signed the user in; [token] of [tokenType] is what the app's server takes for it. */
    fun onSignInSuccess(serviceId: String, token: String, tokenType: String, tokenSecret: String?)

    fun onSignInFailure(serviceId: String, message: String?, errorType: String)

    fun onSignInCancelled(method: SignInManager.SignInMethod)
}
