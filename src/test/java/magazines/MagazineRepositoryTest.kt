/*
 * Checks MagazineRepository against the harness server's data for user "sam". It lists the
 * magazines with notifications on, turns one off, and then a new repository lists none. Signing in
 * during setUp and signing out during tearDown keep each test's user separate.
 */
package magazines

import flipboard.boxer.AppHarness
import flipboard.service.FlipboardManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The magazines whose notifications (the bell) the user "sam" of the server data turned on, as the push settings list them. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MagazineRepositoryTest {
    @Before
    fun setUp() {
        AppHarness.signIn("sam")
    }

    @After
    fun tearDown() = AppHarness.signOut()

    @Test
    fun listsTheSubscribedMagazinesAndTurnsOneOff() = runBlocking {
        val repository = MagazineRepository(FlipboardManager.instance.apiClient.flapSuspendService)
        // getSubscribedMagazines may return null, and the !! makes a null answer fail the test.
        assertEquals(listOf("Weekend Reads"), repository.getSubscribedMagazines()!!.map { it.title })
        assertTrue(repository.setSubscribed(false, listOf("flipboard/magazine%2F777")))
        // A fresh repository is used here, so the empty result reflects the server's state after
        // setSubscribed.
        assertEquals(emptyList<String>(), MagazineRepository(FlipboardManager.instance.apiClient.flapSuspendService).getSubscribedMagazines()!!.map { it.title })
    }
}
