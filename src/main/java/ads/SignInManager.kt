/*
 * Runs sign-in, account creation and magic-link login through the flap network client, and reports
 * activation, success and errors to usage, Firebase and Adjust analytics. Each public entry point
 * builds an Rx Observable subscribed on the IO scheduler, handles the response in doOnNext or
 * doOnError, and starts it with a LoggingDisposableObserver. Outcomes reach the caller through a
 * SignInResultListener, posted to the main thread by notifySignIn and notifyError. On success the
 * server experiments are saved and the user session is updated or switched, often with success
 * reported from a user-state sync callback. When isBoxerApp is set, pending user state is uploaded
 * before the connect and SSO requests run.
 */
package ads

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import app.experiments.ExperimentsManager
import flipboard.core.R
import flipboard.io.Favorites
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.SocialService
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.Companion.create
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import app.onboarding.FirstLaunchManager
import app.rx.LoggingDisposableObserver
import app.util2.observeOnComputation
import app.util2.subscribeOnIo

object SignInManager {
    /**
     * Attached with doOnError to the state upload in upsyncBeforeRequest. It only reports the
     * failure as non-fatal and does not consume it, so the error still reaches the sign-in
     * request's own doOnError.
     */
    private object UpsyncErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            CrashReporter.reportNonFatal(
                RuntimeException("Error upsyncing state before creating an account", throwable)
            )
        }
    }

    @JvmStatic
    fun trackActivation(navFrom: String) {
        // Selects the usage category from isBranchEnabled alone; navFrom goes into every
        // activation event whichever category is picked.
        val category = when {
            FlipboardManager.instance.isBranchEnabled -> EventCategory.branch_firstlaunch
            else -> EventCategory.firstlaunch
        }
        val logEvent = create(EventAction.activated, category).set(CommonEventData.nav_from, navFrom)

        // Each first-launch value is attached once and then cleared, so a later activation does
        // not report the same deep link source, login source, referrer or app version again. Note
        // that appVersion is logged under the url key.
        FirstLaunchManager.deepLinkSource?.let {
            logEvent.set(CommonEventData.method, it)
            FirstLaunchManager.deepLinkSource = null
        }
        FirstLaunchManager.loginSource?.let {
            logEvent.set(CommonEventData.section_id, it)
            FirstLaunchManager.loginSource = null
        }
        FirstLaunchManager.referrer?.let {
            logEvent.set(CommonEventData.refer_url, it)
            FirstLaunchManager.referrer = null
        }
        FirstLaunchManager.appVersion?.let {
            logEvent.set(CommonEventData.url, it)
            FirstLaunchManager.appVersion = null
        }
        // The Adjust token, campaign and group are set with no null check and are not cleared,
        // unlike the first-launch values above.
        AdjustTracker.let {
            logEvent.set(CommonEventData.tracker_token, it.token)
                .set(CommonEventData.ad_campaign, it.adCampaign)
                .set(CommonEventData.ad_group, it.adGroup)
        }
        logEvent.submit()
        // This is the same onboarding state value that finishSignOut sets directly for non-boxer
        // users.
        OnboardingStore.state = 3

        val bundle = Bundle()
        bundle.putString("source", navFrom)
        // A separate Firebase event, with navFrom stored under the "source" key.
        FlipboardManager.instance.firebaseAnalytics.logEvent("activated", bundle)

        val adjustActivationEvent = AdjustEvent("ADJUST_EVENT_TOKEN")
        Adjust.trackEvent(adjustActivationEvent)
    }

    // On boxer, uploads any pending user state before the given request runs.
    private fun upsyncBeforeRequest(input: Observable<UserInfo>): Observable<UserInfo> {
        // When isBoxerApp is false, or when there is no pending state, the input is returned
        // unchanged. Otherwise the pending request is taken and cleared before the upload. flatMap
        // subscribes to input only after the upload emits, so the sign-in request runs after the
        // state is stored. An upload error skips the request entirely.
        var createObservable = input
        if (FlipboardManager.instance.isBoxerApp) {
            val user = FlipboardManager.instance.currentUser
            // Sets syncDeferred on the current session through applyChange before any upload is
            // started.
            user.applyChange { markUserReady(user) }
            val state = user.pendingStateRequest
            if (state != null) {
                user.pendingStateRequest = null
                createObservable = user.putUserStateObservable(state).doOnError(UpsyncErrorConsumer).flatMap { input }
            }
        }
        return createObservable
    }

    /**
     * Always returns true; its only effect is setting syncDeferred.
     */
    private fun markUserReady(userSession: UserSession): Boolean {
        userSession.syncDeferred = true
        return true
    }

    /**
     * Shared response handler for loginWithCredentials and loginWithMagicLink. A failure is
     * reported as a user login (isUserLogin true). On success it builds a new session from the
     * response and switches to it, and the listener's success call waits for onSyncComplete.
     */
    private fun handleLoginResponse(info: UserInfo, credentials: Credentials?, resultListener: SignInResultListener) {
        if (!info.success) {
            val displayError: String?
            var isFlipboardCredentials = false
            // For example, errorcode 1107 with loginDetails.error 3111 shows the server's
            // errormessage and passes the credentials back. Code 1107 with any other loginDetails
            // shows the generic unauthorized text. Any other code shows the try-again text and
            // passes null credentials.
            when (info.errorcode) {
                1102, 1107 -> {
                    // Credentials are only handed back to the listener for these error codes.
                    isFlipboardCredentials = true
                    val loginDetails = info.loginDetails
                    displayError = if (loginDetails != null && loginDetails.error == 3111) {
                        info.errormessage
                    } else {
                        FlipboardManager.instance.context.getString(R.string.generic_unauthorized_err_msg)
                    }
                }
                else -> displayError = FlipboardManager.instance.context.getString(R.string.please_try_again_later)
            }
            // The numeric error code, as a string, becomes the tracked error type.
            notifyError(
                resultListener,
                SignInMethod.flipboard,
                displayError,
                info.errorcode.toString(),
                true,
                if (isFlipboardCredentials) credentials else null
            )
        } else {
            ExperimentsManager.saveServerExperiments(info.experiments)

            // Uses the nested userInfo when present; otherwise the top-level response supplies the
            // user fields.
            val userInfo = info.userInfo ?: info
            // The new session is filled with services and magazines before switchUser.
            // fetchMagazines is then called through currentUser after the switch.
            val userSession = UserSession(userInfo.userid.toString()).apply {
                apEligible = userInfo.apEligible
                apEnabled = userInfo.apEnabled
            }
            userSession.updateServices(userInfo.myServices)
            userSession.setMagazines(userInfo.magazines)
            FlipboardManager.instance.switchUser(userSession)
            FlipboardManager.instance.currentUser.fetchMagazines()

            // Loaded fire-and-forget; sign-in does not wait for its result.
            Favorites.loadFavoritesAndOptOuts().subscribe(LoggingDisposableObserver())

            // Success is reported only from this callback, which is handled in onSyncComplete.
            FlipboardManager.instance.currentUser.syncUserStateWithCallback { _, syncStatus, _ ->
                onSyncComplete(resultListener, credentials, syncStatus)
            }
        }
    }

    private fun onSyncComplete(
        resultListener: SignInResultListener,
        credentials: Credentials?,
        syncStatus: SocialService.SyncStatus
    ) {
        // Only SYNC_FAILED and SYNC_SUCCEEDED finish sign-in, so a failed sync still counts as a
        // successful login. Any other status is ignored, and the listener hears nothing until one
        // of those two arrives.
        when (syncStatus) {
            SocialService.SyncStatus.SYNC_FAILED,
            SocialService.SyncStatus.SYNC_SUCCEEDED -> {
                FlipboardManager.instance.markFirstLaunchDone()
                notifySignIn(resultListener, SignInMethod.flipboard, true, credentials)
            }
            else -> {
            }
        }
    }

    /**
     * Returns true if the current user is flagged as missing an account, or if the preference is
     * set. The preference reads as false when it is absent.
     */
    @JvmStatic
    fun hasPendingAccountDetails(): Boolean = FlipboardManager.instance.currentUser.isAccountMissing ||
        FlipboardManager.instance.prefs.getBoolean("pref_pending_account_details", false)

    /**
     * Tracks the error at once on the calling thread, which is often the IO thread. The listener
     * call is then posted to the main thread.
     */
    internal fun notifyError(
        resultListener: SignInResultListener,
        signInMethod: SignInMethod,
        errorMessage: String?,
        errorType: String?,
        isUserLogin: Boolean,
        credentials: Credentials? = null
    ) {
        trackSignInError(errorType, signInMethod, isUserLogin)
        FlipboardManager.instance.runOnMainFunction {
            resultListener.onSignInError(errorMessage, credentials)
        }
    }

    private fun notifySignIn(resultListener: SignInResultListener, signInMethod: SignInMethod, isLogin: Boolean, credentials: Credentials?) {
        // For example, isLogin true logs "logged_in" and false logs "created_account". Callers
        // sometimes pass info.hasToc here rather than a real login flag.
        val eventName = if (isLogin) "logged_in" else "created_account"
        val bundle = Bundle()
        bundle.putString("method", signInMethod.name)
        // The Smart Lock usage type is added only for Smart Lock credentials. Every Credentials
        // built in this file passes isSavedCredential false, so those log "sign_in_hint".
        if (credentials != null) {
            if (credentials.fromSmartLock) {
                bundle.putString(
                    "smart_lock_usage_type",
                    when (credentials.isSavedCredential) {
                        true -> "saved_credential"
                        else -> "sign_in_hint"
                    }
                )
            }
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent(eventName, bundle)

        FlipboardManager.instance.runOnMainFunction {
            resultListener.onSignInSuccess(signInMethod, isLogin, credentials)
        }
    }

    /**
     * Connects an account with a password. Failures in the response are tracked with isUserLogin
     * false, so they show as "signup".
     */
    fun signInWithPassword(usernameOrEmail: String, password: String, fullName: String?, idToken: String?, resultListener: SignInResultListener) {
        val signInSource = if (FlipboardManager.instance.isBoxerApp) "briefing_plus" else "flipboard"
        // The upsync wraps the connect request before subscribeOnIo, so both the state upload and
        // the request are subscribed on IO.
        val observable = FlipboardManager.instance.apiClient.flapNetwork
            .connect(
                usernameOrEmail,
                fullName,
                password,
                null,
                signInSource,
                idToken
            )
            .compose { source -> upsyncBeforeRequest(source) }
            .subscribeOnIo()
            .doOnNext { info ->
                if (!info.success) {
                    // Uses the server's errormessage with a null error type and no credentials.
                    notifyError(resultListener, SignInMethod.flipboard, info.errormessage, null, false, null)
                } else {
                    ExperimentsManager.saveServerExperiments(info.experiments)
                    val userInfo = info.userInfo ?: info
                    val newUid = userInfo.userid.toString()
                    val fm = FlipboardManager.instance
                    // If the server returns a different user id, a fresh session is created, its
                    // sync callback is registered, and the session is then switched in. The
                    // callback reads currentUser when it runs rather than using
                    // newSignInUserSession. For the same uid the current session is updated and
                    // success is reported at once, with no sync.
                    if (newUid != fm.currentUser.uid) {
                        val newSignInUserSession = UserSession(newUid)
                        newSignInUserSession.syncUserStateWithCallback { _, syncStatus, _ ->
                            when (syncStatus) {
                                SocialService.SyncStatus.SYNC_FAILED,
                                SocialService.SyncStatus.SYNC_SUCCEEDED -> {
                                    val currentUserSession = FlipboardManager.instance.currentUser
                                    val magState = userInfo.myServices
                                    currentUserSession.updateServices(magState)
                                    currentUserSession.setMagazines(userInfo.magazines)
                                    // fromSmartLock is true exactly when an idToken was given. The
                                    // listener's login flag comes from info.hasToc.
                                    notifySignIn(
                                        resultListener,
                                        SignInMethod.flipboard,
                                        info.hasToc,
                                        Credentials(usernameOrEmail, fullName, password, idToken, idToken != null, false)
                                    )
                                }
                                else -> run {}
                            }
                        }
                        FlipboardManager.instance.switchUser(newSignInUserSession)
                    } else {
                        val currentUserSession = FlipboardManager.instance.currentUser
                        val magState = userInfo.myServices
                        currentUserSession.updateServices(magState)
                        currentUserSession.setMagazines(userInfo.magazines)
                        notifySignIn(
                            resultListener,
                            SignInMethod.flipboard,
                            info.hasToc,
                            Credentials(usernameOrEmail, fullName, password, idToken, idToken != null, false)
                        )
                    }
                }
            }
            .doOnError {
                // Transport or upload failures reach the listener with no message and no error
                // type.
                notifyError(resultListener, SignInMethod.flipboard, null, null, false, null)
            }

        // Nothing keeps the subscription; the whole chain starts here.
        observable.subscribe(LoggingDisposableObserver())
    }

    fun signInWithSsoToken(
        serviceIdentifier: String,
        token: String,
        fullName: String?,
        idToken: String?,
        isLogin: Boolean,
        resultListener: SignInResultListener
    ) {
        // Throws IllegalArgumentException for an unsupported service. This happens before the
        // token check, so an unknown service throws to the caller instead of notifying the
        // listener.
        val signInMethod = serviceToSignInMethod(serviceIdentifier)

        // A blank token such as "" or "  " is reported as "empty_token" without any network call.
        if (token.isBlank()) {
            notifyError(resultListener, signInMethod, null, "empty_token", isLogin, null)
            return
        }

        // isLogin chooses between the login and connect endpoints; both take the same arguments.
        val request = if (isLogin) {
            FlipboardManager.instance.apiClient.flapNetwork.loginWithSsoToken(serviceIdentifier, token, fullName, idToken)
        } else {
            FlipboardManager.instance.apiClient.flapNetwork.connectWithSsoToken(serviceIdentifier, token, fullName, idToken)
        }
        // The upsync is applied before subscribeOnIo, as in signInWithPassword.
        val observable = upsyncBeforeRequest(request).subscribeOnIo()
            .doOnNext { info ->
                when {
                    info == null -> {
                        notifyError(
                            resultListener,
                            signInMethod,
                            "Unexpected null response from flap",
                            "empty_flap_response",
                            isLogin,
                            null
                        )
                    }
                    !info.success -> {
                        // The numeric error code, as a string, becomes the tracked error type.
                        notifyError(resultListener, signInMethod, info.errormessage, info.errorcode.toString(), isLogin, null)
                    }
                    else -> {
                        ExperimentsManager.saveServerExperiments(info.experiments)
                        // Success waits for the loginUser callback. First launch is marked done
                        // only for logins, and the listener's login flag comes from info.hasToc.
                        FlipboardManager.instance.loginUser(info) { _, _, _ ->
                            if (isLogin) {
                                FlipboardManager.instance.markFirstLaunchDone()
                            }
                            notifySignIn(resultListener, signInMethod, info.hasToc, null)
                        }
                    }
                }
            }
            .doOnError {
                // The throwable's message serves as both the displayed message and the tracked
                // error type.
                notifyError(resultListener, signInMethod, it.message, it.message, isLogin, null)
            }

        observable.subscribe(LoggingDisposableObserver())
    }

    /**
     * Example: idToken "abc" gives fromSmartLock true and isSavedCredential false, which later
     * logs "sign_in_hint". fullName is always null on this path.
     */
    fun signInWithEmail(usernameOrEmail: String, password: String, idToken: String?, isLogin: Boolean, resultListener: SignInResultListener) {
        val credentials = Credentials(usernameOrEmail, null, password, idToken, idToken != null, false)
        loginWithCredentials(credentials, isLogin, resultListener)
    }

    /**
     * The login flag is sent as true when logging in and as null otherwise, never as false.
     */
    fun loginWithCredentials(userCredential: Credentials, isLogin: Boolean, resultListener: SignInResultListener) {
        val observable = FlipboardManager.instance.apiClient.flapNetwork
            .login(userCredential.email, userCredential.password, if (isLogin) true else null)
            .subscribeOnIo()
            .doOnNext { handleLoginResponse(it, userCredential, resultListener) }
            .doOnError {
                // Connectivity is checked when the error arrives, which chooses between the
                // offline text and the try-again text.
                val errorMessage = if (!FlipboardManager.instance.networkManager.isConnected()) {
                    FlipboardManager.instance.context.getString(R.string.fl_account_login_failed_offline_message)
                } else {
                    FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                }
                notifyError(resultListener, SignInMethod.flipboard, errorMessage, null, true, null)
            }

        observable.subscribe(LoggingDisposableObserver())
    }

    /**
     * No credentials exist here, so a magic-link failure never hands credentials back to the
     * listener.
     */
    fun loginWithMagicLink(email: String, token: String, resultListener: SignInResultListener) {
        val observable = FlipboardManager.instance.apiClient.flapNetwork
            .loginWithMagicLink(email, token)
            .subscribeOnIo()
            .doOnNext { handleLoginResponse(it, null, resultListener) }
            .doOnError {
                val errorMessage = if (!FlipboardManager.instance.networkManager.isConnected()) {
                    FlipboardManager.instance.context.getString(R.string.fl_account_login_failed_offline_message)
                } else {
                    FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                }
                notifyError(resultListener, SignInMethod.flipboard, errorMessage, null, true, null)
            }

        observable.subscribe(LoggingDisposableObserver())
    }

    /**
     * Note that "googleplus" maps to google. Any other identifier throws, which also ends
     * signInWithSsoToken.
     */
    fun serviceToSignInMethod(serviceIdentifier: String): SignInMethod = when (serviceIdentifier) {
        "googleplus" -> SignInMethod.google
        "twitter" -> SignInMethod.twitter
        "facebook" -> SignInMethod.facebook
        "samsung" -> SignInMethod.samsung
        else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
    }

    /**
     * Calls onRequestFinish with null on success or with a message on failure. The callback runs
     * on the computation scheduler, not the main thread, so UI work needs its own thread switch.
     */
    fun requestMagicLink(email: String, onRequestFinish: (String?) -> Unit) {
        val observable = FlipboardManager.instance.apiClient.flapNetwork
            .requestMagicLink(email)
            .subscribeOnIo()
            .observeOnComputation()
            .doOnNext { result ->
                when {
                    result.success -> {
                        onRequestFinish(null)
                    }
                    else -> {
                        val errorMessage = when (result.errorcode) {
                            1102, 1107 -> {
                                FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                            }
                            else -> {
                                FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                            }
                        }
                        onRequestFinish(errorMessage)
                    }
                }
            }
            .doOnError {
                // Connectivity is checked when the error arrives, as in the login methods.
                val errorMessage = if (!FlipboardManager.instance.networkManager.isConnected()) {
                    FlipboardManager.instance.context.getString(R.string.fl_account_login_failed_offline_message)
                } else {
                    FlipboardManager.instance.context.getString(R.string.please_try_again_later)
                }
                onRequestFinish(errorMessage)
            }

        observable.subscribe(LoggingDisposableObserver())
    }

    /**
     * nav_from records "signin" when isUserLogin is true and "signup" when it is false; the target
     * id is the SignInMethod.
     */
    fun trackSignInError(errorType: String?, signInMethod: SignInMethod, isUserLogin: Boolean) {
        create(EventAction.display_error, EventCategory.general)
            .set(CommonEventData.type, errorType)
            .set(CommonEventData.target_id, signInMethod)
            .set(CommonEventData.nav_from, if (isUserLogin) "signin" else "signup")
            .submit()
    }

    /**
     * When not signed in, boxer runs the full trackActivation (which sets the onboarding state
     * itself), while others set the state directly. Both then add the topic picker sections. First
     * launch is always marked done, loading is stopped and the redirect preference is removed,
     * whether or not the user is signed in.
     */
    fun finishSignOut(isSignedIn: Boolean, navFrom: String) {
        if (!isSignedIn) {
            if (FlipboardManager.instance.isBoxerApp) {
                trackActivation(navFrom)
            } else {
                OnboardingStore.state = 3
            }
            FirstLaunchHelper.addTopicPickerSections()
        }
        FlipboardManager.instance.apply {
            markFirstLaunchDone()
            setLoading(false)
            prefs.edit().remove("key_playstore_flipit_redirect").apply()
        }
    }

    /**
     * Only email, password and the two flags can be read from outside the class; fullName and
     * idToken are private.
     */
    class Credentials(
        val email: String,
        private val fullName: String?,
        val password: String,
        private val idToken: String?,
        val fromSmartLock: Boolean,
        val isSavedCredential: Boolean
    )

    /**
     * Both methods are called on the main thread through runOnMainFunction.
     */
    interface SignInResultListener {
        /**
         * newUser receives the isLogin value passed to notifySignIn: true from the login handlers,
         * and info.hasToc from the password and SSO paths.
         */
        fun onSignInSuccess(signInMethod: SignInMethod, newUser: Boolean, credentials: Credentials?)
        fun onSignInError(errorMsg: String?, credentials: Credentials?)
    }

    /**
     * The lowercase names are sent as they stand: as the Firebase "method" parameter and as the
     * usage event's target_id.
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }
}
