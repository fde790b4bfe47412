package flipboard.service

import android.app.Application
import android.content.ContentValues
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.model.TocSection
import app.json.JsonHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * How FlipboardManager's current user and its sections change on sign-in and sign-out: the uid in
 * prefs "uid" picks the user, "0" is the anonymous user, and each user's sections are the rows the
 * local database keeps under its uid.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserSessionTest {
    private lateinit var manager: FlipboardManager

    @Before
    fun setUp() {
        manager = newManager()
        // The settings file is held process-wide (like in the app), so it outlives a test: start each one as a fresh install.
        manager.prefs.edit().clear().commit()
    }

    /** A new manager, as after a restart of the app: it knows only what prefs and the database keep. */
    private fun newManager() =
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)

    /** Stores a followed section for uid, the way the user class writes its rows. */
    private fun storeSection(uid: String, remoteId: String) {
        manager.queryTableInternal("sections", true, object : DatabaseHandler() {
            override fun execute() {
                insert(ContentValues().apply {
                    put("uid", uid)
                    put("pos", 1)
                    put("descriptor", JsonHelper.serialize(TocSection().apply { remoteid = remoteId; title = remoteId }))
                })
            }
        })
    }

    private fun UserSession.hasSectionWith(remoteId: String) = sections.any { it.remoteId == remoteId }

    @Test
    fun aFreshInstallRunsAsTheAnonymousUser() {
        assertEquals("0", manager.currentUser.uid)
        assertFalse(manager.isLoggedIn)
        assertSame(manager.currentUser, manager.user)
    }

    @Test
    fun theCurrentUserIsTheOneOfTheStoredUid() {
        manager.prefs.edit().putString("uid", "42").apply()
        assertEquals("42", newManager().currentUser.uid)
    }

    @Test
    fun switchUserMakesTheUserCurrentAndKeepsItAcrossARestart() {
        val user = UserSession("42")
        manager.switchUser(user)
        assertSame(user, manager.currentUser)
        assertTrue(manager.isLoggedIn)
        assertEquals("42", manager.prefs.getString("uid", null))
        assertEquals("42", newManager().currentUser.uid)
    }

    @Test
    fun logoutGoesBackToTheAnonymousUser() {
        manager.switchUser(UserSession("42"))
        manager.logout()
        assertEquals("0", manager.currentUser.uid)
        assertFalse(manager.isLoggedIn)
        assertEquals("0", newManager().currentUser.uid)
    }

    @Test
    fun aUserLoadsOnlyTheSectionsStoredUnderItsUid() {
        storeSection("42", "topic/signed-in")
        storeSection("0", "topic/anonymous")
        manager.switchUser(UserSession("42"))
        assertTrue(manager.currentUser.hasSectionWith("topic/signed-in"))
        assertFalse(manager.currentUser.hasSectionWith("topic/anonymous"))
    }

    @Test
    fun afterLogoutTheSignedOutUsersSectionsAreGoneAndComeBackOnSignIn() {
        storeSection("42", "topic/signed-in")
        manager.switchUser(UserSession("42"))
        manager.logout()
        assertFalse(manager.currentUser.hasSectionWith("topic/signed-in"))
        manager.switchUser(UserSession("42"))
        assertTrue(manager.currentUser.hasSectionWith("topic/signed-in"))
    }

    @Test
    fun theAnonymousUserSigningInKeepsItsSectionsUnderTheNewUid() {
        storeSection("0", "topic/anonymous")
        val anonymous = manager.currentUser
        anonymous.setUid("77")
        assertSame(anonymous, manager.currentUser)
        assertEquals("77", manager.prefs.getString("uid", null))
        assertTrue(UserSession("77").hasSectionWith("topic/anonymous"))
        assertFalse(UserSession("0").hasSectionWith("topic/anonymous"))
    }
}
