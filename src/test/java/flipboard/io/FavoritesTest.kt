/*
 * Loads, adds and opts out of home favorites against the test server and checks what the server
 * stores for each user. await turns each Rx call into a result by running the main looper in 100
 * ms steps for up to five seconds. Each test switches to user 1001 and clears the favorites kept
 * in memory first, so the first load comes from the server and not from an earlier test in this
 * JVM.
 */
package flipboard.io

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import flipboard.boxer.AppHarness
import flipboard.service.FavoritesLimitException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home favorites (the carousel's pages) come from the server; an add is kept there, a full home refuses one, and a user who signs in next sees its own. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FavoritesTest {
    private val server = AppHarness.startServer()

    @Before
    fun setUp() {
        AppHarness.pointAppAt(server)
        FlipboardManager(ApplicationProvider.getApplicationContext(), Handler(Looper.getMainLooper()), Looper.getMainLooper().thread)
                .switchUser(UserSession("1001"))
        Favorites.clearFavorites()
    }

    @After
    fun tearDown() = AppHarness.unpointApp()

    /**
     * Only the first value is kept, but an error replaces whatever came before; if nothing arrives
     * within five seconds the call throws.
     */
    private fun <T : Any> await(source: io.reactivex.rxjava3.core.Observable<T>): Result<T> {
        var result: Result<T>? = null
        source.subscribe({ if (result == null) result = Result.success(it) }, { result = Result.failure(it) })
        val end = System.currentTimeMillis() + 5000
        while (result == null && System.currentTimeMillis() < end) AppHarness.settle(100)
        return result ?: error("no answer")
    }

    @Test
    fun theFavoritesComeFromTheServerAndAnAddIsKeptUntilTheHomeIsFull() {
        val shown = await(Favorites.loadFavoritesAndOptOuts()).getOrThrow().sections.map { it.remoteId }
        // Three favorites are on the server for user 1001 before the test.
        assertEquals(listOf("flipboard/topic%2Fnews", "flipboard/topic%2Ftechnology", "flipboard/magazine%2F777"), shown)

        // A board made from a topic, as the home's board creator makes it, is described as the board it is.
        val board = Section(FlipboardManager.instance.flapClient.network.createBoard("Science", "flipboard/topic%2Fscience", listOf("flipboard/topic%2Fscience")).blockingFirst().results.single())
        val added = await(Favorites.addFavorite2(board, "board_creation")).getOrThrow().sections
        val afterAdd = added.map { it.remoteId }
        assertEquals(shown + board.remoteId, afterAdd)
        assertEquals(listOf("Science", board.boardId, "board"), added.last().let { listOf(it.title, it.boardId, it.feedType) })
        // The server's stored list must match the app's list after the add, order included.
        assertEquals(afterAdd, server.favoritesOf("1001"))

        (1..4).forEach { await(Favorites.addFavorite2(Section("flipboard/topic%2Fextra$it", "topic", "Extra $it", "flipboard", null, false), "home_carousel")).getOrThrow() }
        val refused = await(Favorites.addFavorite2(Section("flipboard/topic%2Fone-too-many", "topic", "One too many", "flipboard", null, false), "home_carousel"))
        assertTrue(refused.exceptionOrNull().toString(), refused.exceptionOrNull() is FavoritesLimitException)
        // The refused add is not stored: the server still holds eight.
        assertEquals(8, server.favoritesOf("1001").size)

        // Another user who signs in on this device gets its own favorites, not the ones loaded before.
        AppHarness.signIn("coast")
        // The list loaded after the sign-in must equal what the server holds for user 1016.
        assertEquals(server.favoritesOf("1016"), await(Favorites.loadFavoritesAndOptOuts()).getOrThrow().sections.map { it.remoteId })
    }

    @Test
    fun aSectionHiddenFromTheHomeNoLongerCountsAsAFavorite() {
        val news = await(Favorites.loadFavoritesAndOptOuts()).getOrThrow().sections.first { it.remoteId == "flipboard/topic%2Fnews" }
        await(Favorites.optOutCarousel(news)).getOrThrow()
        // The opt-out counts only after the favorites and opt-outs are loaded again.
        await(Favorites.loadFavoritesAndOptOuts()).getOrThrow()
        assertFalse(Favorites.containsSectionId("flipboard/topic%2Fnews"))
    }
}
