# Adds to FlipboardManager the members that name the user class (SocialService, called UserSession
# and User through typealiases). They can only compile together with the user-class cycle, so until
# the cycle lands they live here. Run from the trial copy's root. Owner: the "user" helper.
import sys

PATH = "src/main/java/flipboard/service/FlipboardManager.kt"
ANCHOR = "    companion object {\n"
MARK = "// user-class members (user-flipboardmanager.py)"

MEMBERS = '''
    // user-class members (user-flipboardmanager.py)
    private val userLock = Any()

    @Volatile
    private var currentUserOrNull: UserSession? = null

    /**
     * The user the app runs for: the one signed in, or the anonymous user (uid "0"). Made on first
     * use for the uid kept in prefs "uid"; it loads its sections from the local database.
     * switchUser and logout replace it.
     */
    val currentUser: UserSession
        get() = currentUserOrNull ?: synchronized(userLock) {
            currentUserOrNull ?: UserSession(prefs.getString("uid", null) ?: "0").also {
                currentUserOrNull = it
                applyPushSettings(it)
            }
        }

    val user: UserSession
        get() = currentUser

    val isLoggedIn: Boolean
        get() = currentUser.hasUid()

    /**
     * Makes newUser the current user and keeps its uid in prefs "uid", so the next start comes back
     * to it. Listeners of the section list hear that the sections were replaced as a whole.
     */
    fun switchUser(newUser: UserSession) {
        val old = synchronized(userLock) {
            currentUserOrNull.also { currentUserOrNull = newUser }
        }
        prefs.edit().putString("uid", newUser.uid ?: "0").apply()
        if (old !== newUser) {
            // A change of the old user that was not sent yet goes out now, under its own uid.
            old?.flushPendingSync()
            applyPushSettings(newUser)
            SocialService.scopeEvents.post(FeedSectionsEvent(newUser))
        }
    }

    /**
     * The anonymous user got a uid by signing in (SocialService.setUid): keep it as the current
     * user's uid, or make that user current.
     */
    fun userLoggedIn(user: UserSession) {
        if (currentUserOrNull === user) {
            prefs.edit().putString("uid", user.uid).apply()
        } else {
            switchUser(user)
        }
    }

    /**
     * Signs in the user of a successful login reply: a new session for its uid with the reply's
     * accounts and magazines becomes current, then its state is synced; callback hears how that
     * sync ends.
     */
    fun loginUser(info: flipboard.model.UserInfo, callback: com.flipboard.util.Observer<SocialService, SocialService.SyncStatus, Any>) {
        val userInfo = info.get()
        val newUser = UserSession(userInfo.userid.toString())
        newUser.apEligible = userInfo.apEligible
        newUser.apEnabled = userInfo.apEnabled
        newUser.privateProfile = userInfo.privateProfile
        newUser.updateServices(userInfo.myServices)
        newUser.setMagazines(userInfo.magazines)
        switchUser(newUser)
        newUser.fetchMagazines()
        newUser.syncUserStateWithCallback(callback)
    }

    /**
     * Back to the anonymous user (uid "0") with the sections it keeps on this device. The signed-out
     * user's sections stay stored under its uid.
     */
    fun logout() {
        switchUser(UserSession("0"))
    }

    /**
     * The server asked to reset the user (a "resetUser" item or reply): the user is signed out here.
     */
    fun resetUserByFlap() {
        SocialService.logger.info("user reset by the server")
        logout()
    }

    /**
     * Fetches the items of sections (added or newly followed ones) now.
     */
    fun refreshSections(sections: List<Section>) {
        FeedRefresher.refreshSections(sections, false, false)
    }

    /**
     * The push settings the current user keeps in its synced state apply to this device: with every
     * kind of notification turned off, Flipboard messages are not shown as local notifications.
     */
    fun applyPushSettings(user: UserSession) {
        val current = currentUserOrNull
        if (current != null && current !== user) {
            return
        }
        val settings = user.getPushNotificationSettings() ?: return
        FcmRegistrar.setSuppressLocalNotifications(settings.isNotEmpty() && !settings.containsValue(true))
    }

'''

with open(PATH) as f:
    src = f.read()
if MARK in src:
    sys.exit(0)
if src.count(ANCHOR) != 1:
    sys.exit("user-flipboardmanager.py: anchor not found once in " + PATH)
src = src.replace(ANCHOR, MEMBERS.lstrip("\n") + ANCHOR)
if "import app.notify.FcmRegistrar\n" not in src:
    src = src.replace("package flipboard.service\n", "package flipboard.service\n\nimport app.notify.FcmRegistrar\n", 1)
with open(PATH, "w") as f:
    f.write(src)
