/*
 * Routes Firebase Cloud Messaging tokens and incoming messages according to the current user's
 * isSyncAllowed. When it is true, new tokens and messages are posted as NotificationEvent subtypes
 * on tokenEvents, which callers read through observeEvents. When it is false, the token is
 * registered through flapNetwork and messages may be shown as local notifications. Two flags keep
 * a request from being sent while one is pending or after one has succeeded:
 * fcmRegisteredWithFlap, a persisted preference cleared on every new token and user change, and
 * the in-memory registering flag. Helpshift sees every new token and gets the first chance to
 * handle each message.
 */
package app.notify

import android.content.Context
import io.reactivex.rxjava3.functions.Consumer
import app.json.JsonHelper
import app.notification.NotificationDisplay
import prefs.PreferenceKey
import app.rx.EventBus
import app.rx.LoggingDisposableObserver
import io.reactivex.rxjava3.schedulers.Schedulers
import ads.HelpshiftSupport
import com.google.firebase.messaging.FirebaseMessaging
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.UserSession
import flipboard.util.LauncherShortcutManager
import flipboard.util.Logger

object FcmRegistrar {

    private val logger = Logger.get("fcm")
    /**
     * Carries TokenEvent and MessageEvent only while the current user is sync-allowed, and a
     * UserChangeEvent on every user change.
     */
    private val tokenEvents = EventBus<NotificationEvent>()
    // Set while a registration request with Flap is in flight
    private var registering = false
    // When set, incoming messages are not shown as local notifications
    private var suppressLocal = false

    /**
     * Stored in shared preferences, so a completed registration survives restarts. It is reset to
     * false whenever the token or user changes so that registerWithFlap will send again.
     */
    var fcmRegisteredWithFlap: Boolean by PreferenceKey.booleanPref(
        PreferencesStore.sharedPreferences(),
        "fcmRegisteredWithFlap",
        false
    )

    /**
     * True when isBoxerApp is false or when the app checked by LauncherShortcutManager is not
     * installed. Both flapNetwork registration and local display require it to be true.
     */
    private val isBlocked: Boolean
        get() = !FlipboardManager.instance.isBoxerApp ||
            !LauncherShortcutManager.isFlipboardAppInstalled(FlipboardManager.instance.context)

    /**
     * Defaults to the current user. A true result sends work to the event stream, and a false
     * result sends it to flapNetwork registration.
     */
    private fun checkUserEligible(user: UserSession = FlipboardManager.instance.currentUser) = user.isSyncAllowed

    @JvmStatic
    fun registerCurrentUser() {
        val user = FlipboardManager.instance.currentUser
        registerWithFlap(user)
    }

    fun observeEvents() = tokenEvents.stream

    @JvmStatic
    fun setSuppressLocalNotifications(suppress: Boolean) {
        // Affects only the local-display branch of onMessageReceived; sync-allowed users still
        // receive MessageEvent.
        suppressLocal = suppress
    }

    @JvmStatic
    fun fetchFcmToken(onToken: (String?) -> Unit) {
        // The callback runs on Task completion. A failed or cancelled task makes task.result
        // throw, and that exception is turned into a null token.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            try {
                onToken(task.result)
            } catch (ex: Exception) {
                onToken(null)
            }
        }
    }

    /**
     * Is it Briefing? => send token to briefing
     * Otherwise => register token with Flap
     */
    fun onNewToken(token: String) {
        logger.d("Got a new token: $token, user anonymous: ${FlipboardManager.instance.currentUser.isAccountMissing}")
        // Cleared before routing so that registerWithFlap does not skip the new token as already
        // registered.
        fcmRegisteredWithFlap = false
        if (checkUserEligible()) {
            logger.d("Sending token to Briefing")
            tokenEvents.post(TokenEvent(token))
        } else {
            logger.d("Sending token to Flipboard")
            registerWithFlap(FlipboardManager.instance.currentUser)
        }
        // Helpshift receives the token on both branches.
        HelpshiftSupport.registerPushToken(token)
    }

    fun onMessageReceived(context: Context, data: Map<String, String>) {
        // Messages that Helpshift handles stop here and reach neither the bus nor local display.
        val hsSdkHandled = HelpshiftSupport.handleNotification(data)
        if (hsSdkHandled) return
        if (checkUserEligible()) {
            tokenEvents.post(MessageEvent(context, data))
        } else if (isBlocked && !suppressLocal) {
            val message = buildNotificationMessage(data)
            NotificationDisplay.show(context, message)
        }
    }

    @Synchronized
    private fun registerWithFlap(user: UserSession) {
        // All checks run inside the token callback, so they read the flag values at the moment the
        // token arrives, not when this method was called.
        fetchFcmToken { token ->
            if (token == null) {
                logger.d("FCM token is null when trying to register")
            } else {
                logger.d("Trying to register with flap, already registered: $fcmRegisteredWithFlap, already registering something else: $registering")
                // Skips when an earlier request succeeded (the persisted flag) or one is still in
                // flight (registering).
                if (!fcmRegisteredWithFlap && !registering) {
                    logger.d("User logged in: ${user.hasUid()}, can show $isBlocked")
                    // Requires a user with a uid and isBlocked true. The eligibility check below
                    // uses the passed user, not the current one.
                    if (user.hasUid() && isBlocked) {
                        if (!checkUserEligible(user)) {
                            // Register. Synchronized flag is so we disallow registering multiple times
                            registering = true
                            logger.d("Actually starting to register with flap")
                            // subscribeOn(io) keeps the network call off the caller's thread.
                            // doFinally clears registering after either success or error, so a
                            // failed attempt leaves fcmRegisteredWithFlap false and the next call
                            // can try again.
                            FlipboardManager.instance.apiClient.flapNetwork
                                .registerNotificationToken(token)
                                .subscribeOn(Schedulers.io())
                                .doOnComplete {
                                    fcmRegisteredWithFlap = true
                                    logger.d("Successfully registered with flap")
                                }
                                .doOnError(registerErrorHandler)
                                .doFinally { registering = false }
                                .subscribe(LoggingDisposableObserver())
                        }
                    }
                }
            }
        }
    }

    /**
     * Only logs the failure; fcmRegisteredWithFlap stays false.
     */
    private object registerErrorHandler : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Logger.main.w("registerNotification failed: $error")
        }
    }

    /**
     * Only logs the failure; nothing retries an unregistration.
     */
    private object unregisterErrorHandler : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Logger.main.w("unregisterNotification failed: $error")
        }
    }

    fun registerUser(user: UserSession) {
        registerWithFlap(user)
    }

    /**
     * Order matters here. The old user's token is removed on the server first, and only then is
     * the flag reset so the new user can register.
     */
    fun onUserChanged(current: UserSession, old: UserSession?) {
        if (old != null) {
            unregisterFromServer(old)
        }
        fcmRegisteredWithFlap = false
        // Posted on every user change, sync-allowed or not. The token is null if fetching it
        // failed.
        fetchFcmToken { token ->
            tokenEvents.post(UserChangeEvent(current, old, token))
        }
        // Only register with flap if not sending to briefing
        if (!checkUserEligible()) {
            registerWithFlap(current)
        }
    }

    private fun unregisterFromServer(user: UserSession) {
        // registerWithFlap only registers users that have a uid, so a user without one has nothing
        // to remove.
        if (user.hasUid()) {
            fetchFcmToken { token ->
                FlipboardManager.instance.apiClient.flapNetwork
                    .unregisterNotificationToken(user.uid, token)
                    .subscribeOn(Schedulers.io())
                    .doOnComplete {
                        logger.d("Device unregistered on server: $user")
                    }
                    .doOnError(unregisterErrorHandler)
                    .subscribe(LoggingDisposableObserver())
            }
        }
    }

    /**
     * String fields are copied straight from the payload, and absent keys stay null. The one
     * exception is alert, which falls back to a fixed text.
     */
    private fun buildNotificationMessage(intent: Map<String, String>): NotificationMessage {
        val message = NotificationMessage()
        message.uid = intent["uid"]
        message.title = intent["title"]
        message.alert = intent["alert"] ?: "Flipboard Notification"
        message.actionURL = intent["actionURL"]
        message.ignoreUid = intent["ignoreUid"]
        message.smallImage = intent["smallImage"]
        message.largeImage = intent["largeImage"]
        // A non-numeric value, for example dateSent "abc", logs a warning and leaves the field at
        // NotificationMessage's default.
        try {
            val dateSent = intent["dateSent"]
            if (dateSent != null) {
                message.dateSent = dateSent.toLong()
            }
        } catch (e: NumberFormatException) {
            Logger.main.w("notification dateSent is not a number: $e")
        }
        message.usage_event_type = intent["usage_event_type"]
        message.flab_cell_id = intent["flab_cell_id"]
        message.flab_experiment_id = intent["flab_experiment_id"]
        try {
            val expireAt = intent["expireAt"]
            if (expireAt != null) {
                message.expireAt = expireAt.toLong()
            }
        } catch (e: NumberFormatException) {
            Logger.main.w("notification expireAt is not a number: $e")
        }

        // The group value is JSON parsed into NotificationMessage.Group. A null parse result
        // leaves message.group unchanged.
        val groupStr = intent["group"]
        if (groupStr != null) {
            val groupObj = JsonHelper.fromJson(groupStr, NotificationMessage.Group::class.java)
            if (groupObj != null) {
                message.group = groupObj
            }
        }
        return message
    }
}
