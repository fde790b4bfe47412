/*
 * Drives the account screens against a ReplacementServer signed in as "sam", then checks the
 * server's stored state, not just the views. Each test opens a screen, types or taps, and calls
 * AppHarness.settle() so that queued work and requests finish. It then reads passwords, emails,
 * mutes or blocks for user "1001" back from the server. Some tests swap RxJava hooks to hold back
 * or fail network work, and always reset them in finally.
 */
package flipboard.activities

import android.os.Looper
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import com.google.android.material.textfield.TextInputLayout
import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import replacementserver.ReplacementServer
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The account pages, mute and block lists and the about screen (issue 12), for the user "sam" of the server data,
 * signed in through the app's own login call.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AccountScreensTest {
    /**
     * Holds the server returned by signIn. Tests read its request log and per-user state.
     */
    private lateinit var server: ReplacementServer

    @Before
    fun setUp() {
        // Runs before each test, so every test starts signed in on fresh server data.
        server = AppHarness.signIn("sam")
    }

    /**
     * Signs out after each test, so the next test's signIn starts from no session.
     */
    @After
    fun tearDown() = AppHarness.signOut()

    /**
     * Opens GenericActivity on the given page type through the harness and returns the started
     * activity.
     */
    private fun open(type: Int) = AppHarness.start(GenericActivity.createIntent(RuntimeEnvironment.getApplication(), type))

    /**
     * Replaces the text of the EditText with this id. Text watchers on the field run during
     * setText, so error states can be asserted on the next line.
     */
    private fun View.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)

    /**
     * The button stays disabled while the new password is too short. "abc" has 3 characters, under
     * the 6 in the error, and an empty field also shows an error. The button enables once
     * "a-new-secret" is typed.
     */
    @Test
    fun theUpdatePasswordPageChangesThePasswordOnTheServerAndShowsTheCodesErrors() {
        val page = open(GenericActivity.UPDATE_PASSWORD)
        val root = page.window.decorView
        assertEquals("Update password", root.requireViewById<androidx.appcompat.widget.Toolbar>(flipboard.core.R.id.toolbar).title)
        val button = root.requireViewById<View>(flipboard.core.R.id.update_password_button)
        root.type(flipboard.core.R.id.update_password_existing, "sam-secret")
        root.type(flipboard.core.R.id.update_password_new, "abc")
        assertEquals("At least 6 characters", root.requireViewById<TextInputLayout>(flipboard.core.R.id.update_password_new_input_layout).error)
        assertFalse(button.isEnabled)
        root.type(flipboard.core.R.id.update_password_new, "")
        assertNotNull(root.requireViewById<TextInputLayout>(flipboard.core.R.id.update_password_new_input_layout).error)
        root.type(flipboard.core.R.id.update_password_new, "a-new-secret")
        assertTrue(button.isEnabled)
        button.performClick()
        AppHarness.settle()
        // The change is confirmed on the server for user "1001", not just in the UI, and the page
        // then finishes.
        assertEquals("a-new-secret", server.passwordOf("1001"))
        assertTrue(page.isFinishing)
    }

    @Test
    fun doneOnTheKeyboardBeforeThePasswordsAreTypedSendsNothing() {
        val root = open(GenericActivity.UPDATE_PASSWORD).window.decorView
        // Only requests logged after this index count. Requests made while the page opened are
        // excluded.
        val before = server.requestLog.size
        // IME "done" is fired on the first field while both password fields are empty.
        root.requireViewById<EditText>(flipboard.core.R.id.update_password_existing).onEditorAction(EditorInfo.IME_ACTION_DONE)
        AppHarness.settle()
        // The whole log is the failure message, to show which requests went out if one did.
        assertTrue(server.requestLog.toString(), server.requestLog.drop(before).none { it.contains("/changePassword/") })
    }

    @Test
    fun theServiceLoginFormsButtonSaysLogIn() {
        // The login form is opened for the "pixelfed" service, passed in the "service" extra.
        val form = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), ServiceLoginActivity::class.java).putExtra("service", "pixelfed"))
        assertEquals("Log in", form.requireViewById<TextView>(flipboard.core.R.id.account_login_submit).text.toString())
    }

    @Test
    fun theAccountPageChangesTheEmailOnTheServerAndRefusesAnInvalidOne() {
        val page = open(GenericActivity.FLIPBOARD_ACCOUNT_PAGE)
        val root = page.window.decorView
        assertEquals("Change e-mail", root.requireViewById<androidx.appcompat.widget.Toolbar>(flipboard.core.R.id.toolbar).title)
        val newLayout = root.requireViewById<TextInputLayout>(flipboard.core.R.id.change_email_new_input_layout)
        root.type(flipboard.core.R.id.change_email_new, "not-an-address")
        assertEquals("Enter a valid e-mail address", newLayout.error)
        root.type(flipboard.core.R.id.change_email_new, "sam@example.com")
        // Typing sam's own current address also shows the invalid-address error.
        assertEquals("the address it has is no change", "Enter a valid e-mail address", newLayout.error)
        root.type(flipboard.core.R.id.change_email_new, "sam.new@example.com")
        root.type(flipboard.core.R.id.change_email_password, "sam-secret")
        root.requireViewById<View>(flipboard.core.R.id.change_email_button).performClick()
        AppHarness.settle()
        // Both the server and the signed-in user's "flipboard" account must hold the new address.
        assertEquals("sam.new@example.com", server.emailOf("1001"))
        assertEquals("sam.new@example.com", FlipboardManager.instance.currentUser.getAccount("flipboard")?.email)
    }

    /**
     * Looks only at the list's current child views. A row that is not laid out is not found, and
     * the call fails with "no row" and the name.
     */
    private fun rowButton(list: RecyclerView, name: String): View {
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            if (row.requireViewById<TextView>(flipboard.core.R.id.mute_list_item_name).text == name) {
                return row.requireViewById(flipboard.core.R.id.mute_list_item_mute)
            }
        }
        error("no row $name")
    }

    @Test
    fun theMuteListShowsTheUsersMutesAndUnmutesOneOnTheServer() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(MuteActivity::class.java, Intent(app, MuteActivity::class.java)).setup()
        // A longer settle than the default lets the list load before its rows are read.
        AppHarness.settle(500)
        val texts = AppHarness.visibleTexts(controller.get())
        // Both a muted author and a muted source domain come from the server data.
        assertTrue(texts.toString(), "Loud Writer" in texts && "spam.example" in texts)
        rowButton(controller.get().requireViewById(flipboard.core.R.id.mute_list), "Loud Writer").performClick()
        controller.get().finish()
        controller.pause().stop().destroy()
        // Pushes the user's pending changes, so the unmute reaches the server before its state is
        // read.
        FlipboardManager.instance.currentUser.flushPendingSync()
        AppHarness.settle()
        val state = server.stateOf("1001")!!
        // Only the author was unmuted. mutedAuthors is empty, while the domain mute stays.
        assertEquals(0, state.getAsJsonArray("mutedAuthors").size())
        assertEquals("spam.example", state.getAsJsonArray("mutedSourceDomains")[0].asString)
    }

    @Test
    fun theBlockedListShowsTheServersBlockedUsersAndUnblocksOne() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java,
            Intent(app, ManageBlockedUsersActivity::class.java)).setup()
        AppHarness.settle()
        rowButton(controller.get().requireViewById(flipboard.core.R.id.blocked_list), "Alex Plus").performClick()
        controller.get().finish()
        // Settled between pause and stop, so work started as the screen pauses can finish before
        // it is destroyed.
        controller.pause()
        AppHarness.settle()
        controller.stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), server.blockedBy("1001"))
    }

    @Test
    fun theUnblockSentAsTheBlockedListClosesStillGoesOutWhenTheScreenIsGoneBeforeIt() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java,
            Intent(app, ManageBlockedUsersActivity::class.java)).setup()
        AppHarness.settle()
        rowButton(controller.get().requireViewById(flipboard.core.R.id.blocked_list), "Alex Plus").performClick()
        // The io work waits, as on a slow network, until the screen is destroyed.
        val waiting = java.util.concurrent.LinkedBlockingQueue<Runnable>()
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { waiting.add(it) } }
        try {
            controller.get().finish()
            controller.pause().stop().destroy()
        } finally {
            // The handler is reset even if closing throws, so later tests get the normal io
            // scheduler.
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
        // Runs the held tasks after the activity is destroyed. Tasks queued while running are
        // picked up too, because the loop checks the queue each pass.
        while (waiting.isNotEmpty()) waiting.poll()!!.run()
        AppHarness.settle()
        // The unblock reached the server even though the screen was gone before its request ran.
        assertEquals(emptyList<String>(), server.blockedBy("1001"))
    }

    @Test
    fun theBlockedListsProgressGoesWhenTheListCannotBeLoaded() {
        // The server cannot be reached: each API call made while the screen opens fails as offline.
        RxJavaPlugins.setOnObservableAssembly { if (it.javaClass.name.startsWith("retrofit2.")) io.reactivex.rxjava3.core.Observable.error<Any>(java.io.IOException("offline")) else it }
        val activity = try {
            val app = RuntimeEnvironment.getApplication()
            Robolectric.buildActivity(ManageBlockedUsersActivity::class.java, Intent(app, ManageBlockedUsersActivity::class.java)).setup().get()
        } finally {
            // The hook is cleared right after setup, so only the opening calls fail.
            RxJavaPlugins.setOnObservableAssembly(null)
        }
        AppHarness.settle(500)
        // The list has no rows, and the most recently created dialog is no longer showing.
        assertEquals(0, activity.requireViewById<RecyclerView>(flipboard.core.R.id.blocked_list).adapter!!.itemCount)
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theAboutRowsOpenTermsPrivacyAndLicences() {
        val app = RuntimeEnvironment.getApplication()
        val about = AppHarness.start(Intent(app, AboutActivity::class.java))
        // The expected URLs come from the same config the screen reads.
        val config = flipboard.service.ConfigSettingsLoader.getConfig()
        listOf(flipboard.core.R.id.about_terms_of_use to config.termsOfUseURLString,
            flipboard.core.R.id.about_privacy_policy to config.privacyPolicyURLString).forEach { (row, url) ->
            about.requireViewById<View>(row).performClick()
            // The pages open in the app (WebPageFragmentTest shows one loaded).
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(GenericFragmentActivity.TYPE_WEB_PAGE, opened.getIntExtra(GenericFragmentActivity.EXTRA_FRAGMENT_TYPE, 0))
            assertEquals(url, opened.getStringExtra(GenericFragmentActivity.EXTRA_URL))
        }
        // The licences open on a screen of the app (LicensesFragmentTest shows the page).
        about.requireViewById<View>(flipboard.core.R.id.about_licenses).performClick()
        val licences = shadowOf(app).nextStartedActivity
        // The licences row starts the same host activity with the licences fragment type.
        assertEquals(GenericFragmentActivity.TYPE_LICENSES, licences.getIntExtra(GenericFragmentActivity.EXTRA_FRAGMENT_TYPE, 0))
    }
}
