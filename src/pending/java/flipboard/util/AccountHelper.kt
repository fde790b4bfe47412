/*
 * Handles account sign-up, email login and the completion of third-party logins, then reports each
 * outcome to a ResultListener and to analytics. createAccount and login pass an Observer to a
 * FlipboardManager subscriber, and its onChange turns the server message into onLoginSuccess or
 * onLoginFailure. LoginResponseHandler and LoginErrorHandler do the same for Rx responses, first
 * switching to the returned user and syncing it. onLoginSuccess logs a Firebase event and can
 * attach a SyncObserver that re-adds pre-login sections after the first sync. Both outcome paths
 * defer the listener call through runOnLogin. finishOnboarding and logActivation record the end of
 * first launch in preferences and events.
 */
package flipboard.util

import android.os.Bundle

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.google.firebase.analytics.FirebaseAnalytics

import flipboard.abtest.AbTestLogger
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.io.DataLoader
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardManagerSyncSubscriber
import flipboard.service.FlipboardManagerSignUpSubscriber
import flipboard.service.FlipboardManagerLoginSubscriber
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Observer
import flipboard.toolbox.RxUtil
import flipboard.toolbox.rx.EmptySubscriber
import flipboard.toolbox.usage.UsageEvent

import rx.functions.Action1

object AccountHelper {
    /**
     * There is no entry for flipboard, and matching is exact, so "Twitter" or any unlisted
     * identifier throws IllegalArgumentException.
     */
    fun signInMethodFor(serviceIdentifier: String): SignInMethod {
        return when (serviceIdentifier) {
            "googleplus" -> SignInMethod.google
            "twitter" -> SignInMethod.twitter
            "facebook" -> SignInMethod.facebook
            "samsung" -> SignInMethod.samsung
            else -> {
                throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
            }
        }
    }

    fun createAccount(usernameOrEmail: String, password: String,
                      smartLockIdToken: String?, resultListener: AccountHelper.ResultListener) {
        // With plus enabled the account is created under "briefing_plus"; otherwise it is created
        // under "flipboard".
        val service = if (FlipboardManager.instance().isPlusEnabled()) "briefing_plus" else "flipboard"
        // Visible sections are captured before the call so that onLoginSuccess can re-add them for
        // a new account; hidden ones are dropped.
        val sectionsBeforeLogin = FlipboardManager.instance().user.sections.filter { !it.isHidden }
        val flipboardManager = FlipboardManager.instance()
        val observer: Observer<FlipboardManager, FlipboardManager.CreateAccountMessage, Any?> = object : Observer<FlipboardManager, FlipboardManager.CreateAccountMessage, Any?> {
            override fun onChange(source: FlipboardManager, message: FlipboardManager.CreateAccountMessage, arg: Any?) {
                // Any message other than SUCCEEDED is a failure, and its arg is read as the
                // display message.
                if (message === FlipboardManager.CreateAccountMessage.SUCCEEDED) {
                    val response = arg as UserInfo
                    // hasToc becomes isExistingAccount. The one input fills both email and
                    // username, and Smart Lock counts as used only when an id token was passed,
                    // never as a saved credential.
                    onLoginSuccess(resultListener, AccountHelper.SignInMethod.flipboard, response.hasToc,
                            AccountHelper.UserCredential(usernameOrEmail, usernameOrEmail, password, smartLockIdToken, smartLockIdToken != null, false), sectionsBeforeLogin)
                } else {
                    // isLogin false makes the logged error carry nav_from "signup".
                    AccountHelper.onLoginFailure(resultListener, AccountHelper.SignInMethod.flipboard, arg as String?, null, false)
                }
            }
        }

        // The connect result goes through RxUtil.observeOnMain to a subscriber that forwards it to
        // the observer above.
        RxUtil.observeOnMain(flipboardManager.flapClient().client.connect(usernameOrEmail, null, password, null, service, smartLockIdToken))
                .subscribe(FlipboardManagerSignUpSubscriber(flipboardManager, observer))
    }

    fun login(userCredential: UserCredential, resultListener: ResultListener) {
        val manager = FlipboardManager.instance()
        val email = userCredential.email
        val password = userCredential.password
        val loginObserver = object : Observer<FlipboardManager, FlipboardManager.LoginMessage, Any?> {
            override fun onChange(source: FlipboardManager, message: FlipboardManager.LoginMessage, arg: Any?) {
                if (message === FlipboardManager.LoginMessage.SUCCEEDED) {
                    FlipboardManager.instance().onLoggedIn()
                    // isExistingAccount is true and the section list is empty, so no SyncObserver
                    // is attached on this path.
                    onLoginSuccess(resultListener, AccountHelper.SignInMethod.flipboard, true, userCredential, emptyList())
                } else {
                    // A null message falls back to please_try_again_later. ACCOUNT_DISABLED shows
                    // the server-supplied arg, which may be null. Every other message maps to a
                    // string resource.
                    val description: String?
                    if (message == null) {
                        description = FlipboardManager.instance().resources.getString(R.string.please_try_again_later)
                    } else when (message) {
                        FlipboardManager.LoginMessage.MAINTENANCE -> description = FlipboardManager.instance().resources.getString(R.string.under_construction_msg)
                        FlipboardManager.LoginMessage.ACCOUNT_DISABLED -> description = arg as String?
                        FlipboardManager.LoginMessage.WRONG_CREDENTIALS -> description = FlipboardManager.instance().resources.getString(R.string.generic_unauthorized_err_msg)
                        FlipboardManager.LoginMessage.OFFLINE -> description = FlipboardManager.instance().resources.getString(R.string.fl_account_login_failed_offline_message)
                        else -> description = FlipboardManager.instance().resources.getString(R.string.please_try_again_later)
                    }

                    // No error type is logged, and isLogin true gives nav_from "signin".
                    AccountHelper.onLoginFailure(resultListener, AccountHelper.SignInMethod.flipboard, description, null, true)
                }
            }
        }

        manager.flap.login(manager.user, email, password, FlipboardManagerLoginSubscriber(manager, loginObserver))
    }

    /**
     * Sections are re-added only when plus is enabled, the account is new and the list is not
     * empty. For example, a new account with three visible sections gets a SyncObserver, while an
     * existing one never does. Analytics is logged before the listener call is deferred through
     * runOnLogin.
     */
    fun onLoginSuccess(listener: ResultListener, method: SignInMethod, isExistingAccount: Boolean, userCredential: UserCredential?, sectionsBeforeLogin: List<Section>) {
        val fm = FlipboardManager.instance()
        if (fm.isPlusEnabled() && !isExistingAccount && !sectionsBeforeLogin.isEmpty()) {
            val user = FlipboardManager.instance().user
            val syncObserver = SyncObserver(sectionsBeforeLogin, user)
            // The observer is registered on the user and is not removed here; its own flag stops
            // repeat work.
            user.observe(syncObserver)
        }

        val eventName: String
        if (isExistingAccount) {
            eventName = "logged_in"
        } else {
            eventName = "created_account"
        }

        val analytics = FlipboardManager.instance().analytics()
        val params = Bundle()
        val signUpMethod = method.name
        params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, signUpMethod)
        // A Smart Lock login logs "saved_credential" when the credential was stored and
        // "sign_in_hint" otherwise; without Smart Lock the parameter is absent.
        if (userCredential != null && userCredential.smartLockUsed) {
            params.putString("smart_lock_usage_type", if (userCredential.savedCredential) "saved_credential" else "sign_in_hint")
        }
        analytics.logEvent(eventName, params)

        FlipboardManager.instance().runOnLogin { listener.onSuccess(method, isExistingAccount, userCredential) }
    }

    /**
     * Waits for the first sync to end, either SYNC_SUCCEEDED or SYNC_FAILED, then adds the saved
     * sections once; later messages are ignored because restored stays true.
     */
    class SyncObserver(private val sectionsBeforeLogin: List<Section>,
                       private val user: User) : Observer<Any, User.Message, Any?> {
        private var restored = false

        override fun onChange(source: Any, message: User.Message, arg: Any?) {
            if (!restored && (message === User.Message.SYNC_SUCCEEDED || message === User.Message.SYNC_FAILED)) {
                restored = true
                val lastIndex = sectionsBeforeLogin.size - 1
                for (i in sectionsBeforeLogin.indices) {
                    val section = sectionsBeforeLogin[i]
                    // With three sections, the second argument runs 1, 2, 3 and only the third
                    // call passes true as the fourth argument.
                    user.addSection(section, i + 1, false, i == lastIndex, "firstlaunch")
                }
            }
        }
    }

    /**
     * Handles the server reply for a third-party login or sign-up. It checks for a null reply,
     * then for success. Only after that does it install the new user, load data and sync, and it
     * reports success once the sync subscriber fires.
     */
    class LoginResponseHandler(private val listener: ResultListener,
                               private val method: SignInMethod,
                               private val isLogin: Boolean,
                               private val sectionsBeforeLogin: List<Section>) : Action1<Any?> {
        override fun call(raw: Any?) {

            // A raw value that is not a UserInfo throws ClassCastException here.
            val response = raw as UserInfo?
            if (response == null) {
                AccountHelper.onLoginFailure(listener, method, "Unexpected null response from flap", "empty_flap_response", isLogin)
                return
            }

            if (!response.success) {
                AccountHelper.onLoginFailure(listener, method, response.errormessage, response.errorcode.toString(), isLogin)
                return
            }

            AbTestLogger.setExperiments(response.experiments)
            val manager = FlipboardManager.instance()
            // Ignores its arguments. onLoggedIn runs only for a login, and the success carries no
            // UserCredential.
            val postLoginAction: Observer<*, *, *> = object : Observer<Any?, Any?, Any?> {
                override fun onChange(source: Any?, message: Any?, arg: Any?) {
                    if (isLogin) {
                        FlipboardManager.instance().onLoggedIn()
                    }
                    onLoginSuccess(listener, method, response.hasToc, null, sectionsBeforeLogin)
                }
            }

            var user = User(response.userid)
            user.updateServices(response.myServices, response.myReadLaterServices)
            // The user is switched before loadSections and sync so that both act on the new
            // manager.user.
            manager.switchUser(user)
            manager.user.loadSections()
            // The load result is discarded and is not waited for before the sync starts.
            DataLoader.load().subscribe(EmptySubscriber())

            manager.user.sync(FlipboardManagerSyncSubscriber(manager, postLoginAction))
        }
    }

    /**
     * Logs the display_error event at once, but delivers onFailure through runOnLogin, as success
     * is delivered.
     */
    private fun onLoginFailure(listener: ResultListener, method: SignInMethod, messageForDisplay: String?, errorType: String?, isLogin: Boolean) {
        logDisplayError(errorType, method, isLogin)
        FlipboardManager.instance().runOnLogin({ listener.onFailure(messageForDisplay) })
    }

    class LoginErrorHandler(private val listener: ResultListener,
                            private val method: SignInMethod,
                            private val isLogin: Boolean) : Action1<Throwable> {
        override fun call(t: Throwable?) {
            // A null throwable throws NullPointerException. The throwable's message serves as both
            // the display text and the error type.
            AccountHelper.onLoginFailure(listener, method, t!!.message, t.message, isLogin)
        }
    }

    /**
     * Builds a general display_error event. target_id holds the method, and nav_from is "signin"
     * or "signup".
     */
    fun logDisplayError(type: String?, method: SignInMethod, isLogin: Boolean) {
        val displayErrorEvent = UsageEvent.create(UsageEvent.EventAction.display_error,
                UsageEvent.EventCategory.general)
        displayErrorEvent.set(UsageEvent.CommonEventData.type, type)
        displayErrorEvent.set(UsageEvent.CommonEventData.target_id, method)
        displayErrorEvent.set(UsageEvent.CommonEventData.nav_from, if (isLogin) "signin" else "signup")
        displayErrorEvent.submit()
    }

    /**
     * For a new user with plus enabled, logActivation sets onboarding state 3; without plus the
     * state is set to 2. Both cases clear onboarding. Every caller, returning or not, is marked
     * logged in and has the first-launch preference removed.
     */
    fun finishOnboarding(isReturningUser: Boolean, navFrom: String) {
        if (!isReturningUser) {
            if (FlipboardManager.instance().isPlusEnabled()) {
                logActivation(navFrom)
            } else {
                PrefsUtil.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2)
            }
            OnboardingUtil.clearOnboarding()
        }

        FlipboardManager.instance().onLoggedIn()
        FlipboardManager.instance().mDoNotShowActivationCategoryPicker = false
        FlipboardManager.instance().prefs().edit().remove(LaunchActivity.PREF_KEY_FIRST_LAUNCH).apply()
    }

    /**
     * Submits the activated usage event, sets onboarding state 3, logs a Firebase "activated"
     * event with navFrom as source, and tracks an Adjust event.
     */
    fun logActivation(navFrom: String) {
        val activatedEvent = UsageEvent.create(UsageEvent.EventAction.activated,
                UsageEvent.EventCategory.firstlaunch).set(UsageEvent.CommonEventData.nav_from, navFrom)
        activatedEvent.submit()
        PrefsUtil.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)

        val analytics = FlipboardManager.instance().analytics()
        val params = Bundle()
        params.putString("source", navFrom)
        analytics.logEvent("activated", params)
        val adjustEvent = AdjustEvent("ADJUST_EVENT_TOKEN_PLACEHOLDER")
        Adjust.trackEvent(adjustEvent)
    }

    fun isLoggedIn(): Boolean {
        // True when the current user reports logged in, or when the stored flag is set; the flag
        // defaults to false.
        return FlipboardManager.instance().user.isLoggedIn() || FlipboardManager.instance().prefs().getBoolean(AccountLoginActivity.PREF_KEY_LOGGED_IN, false)
    }

    /**
     * The constant names are logged as is, for example google becomes the Firebase sign-up method
     * "google".
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }

    class UserCredential(val email: String,
                         val username: String?,
                         val password: String,
                         val smartLockIdToken: String?,
                         val smartLockUsed: Boolean,
                         val savedCredential: Boolean)

    /**
     * onSuccess gets a null userCredential on the LoginResponseHandler path.
     */
    interface ResultListener {
        fun onSuccess(signInMethod: SignInMethod, isExistingAccount: Boolean, userCredential: UserCredential?)
        fun onFailure(messageForDisplay: String?)
    }
}
