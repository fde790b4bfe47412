package app.toc

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.AboutActivity
import flipboard.boxer.AppHarness
import flipboard.gui.MagazineTileView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The table of contents' grids (issue 12): the profile's magazine grid and the sections grid, for the user "alex" of
 * the server data (two magazines of his own, one of sam's he contributes to), signed in through the app's login call.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MagazineGridTest {
    @Before
    fun setUp() {
        AppHarness.signIn("alex")
    }

    @After
    fun tearDown() = AppHarness.signOut()

    /** The texts of the grid's rows as shown: a tile's title or a header's text. */
    private fun RecyclerView.shownTitles(): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }.map { (it as? MagazineTileView)?.titleTextView ?: it.requireViewById<TextView>(flipboard.core.R.id.magazine_grid_header_text) }
                .map { it.text.toString() }
    }

    @Test
    fun theGridsShowTheUsersMagazinesAndSectionsAndOpenTheOneTapped() {
        val host = AppHarness.start(Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java))
        val user = FlipboardManager.instance.currentUser
        user.fetchMagazines()
        AppHarness.settle()

        val magazines = RecyclerView(host)
        val grid = MagazineGridController(magazines, true, true) {}
        grid.setProfileMagazines(user.magazines, user.contributorMagazines, mutableListOf())
        assertEquals(listOf("City Desk", "Alex's Picks", "Garden Notes", "Magazines you contribute to", "Weekend Reads"), magazines.shownTitles())

        val opened = ArrayList<TocSection>()
        val sectionsGrid = TocSectionsView(host) { opened += it }
        sectionsGrid.setSections(user.sections.map { it.tocSection }.toMutableList())
        val titles = sectionsGrid.recyclerView.shownTitles()
        assertEquals(user.sections.map { it.tocSection.title }, titles)
        sectionsGrid.recyclerView.getChildAt(0).performClick()
        assertEquals(user.sections.first().tocSection.remoteid, opened.single().remoteid)
    }
}
