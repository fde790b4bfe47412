package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.personal.TocPresenter
import flipboard.gui.section.SectionLinkHandler

/**
 * The tablet home screen: the table of contents of the user's sections, shown as tiles. The
 * intent from [createIntent] may ask for a [Page] and a section to open. The table of contents
 * ([TocPresenter]: a grid of tiles that open their sections) is the screen's content.
 */
class TabletTocActivity : FlipboardActivity() {

    enum class Page {
        /** The tiles of the user's sections. */
        OPEN_TILES_PAGE
    }

    var page: Page? = null
        private set

    var sectionIdToOpen: String? = null
        private set

    var navFrom: String? = null
        private set

    lateinit var presenter: TocPresenter
        private set

    override fun getScreenName(): String = "toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readIntent(intent)
        presenter = TocPresenter(this, useTocHeader = true, briefing = false, postLayout = true)
        setContentView(presenter.view)
        presenter.onEnter(navFrom ?: "toc")
        // A new start (not a recreation) opens what the intent asks for.
        if (savedInstanceState == null) openRequested()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readIntent(intent)
        openRequested()
    }

    /** Shows the [page] asked for, then opens the section asked for. */
    private fun openRequested() {
        if (page == Page.OPEN_TILES_PAGE) presenter.scrollToTop()
        sectionIdToOpen?.let { SectionLinkHandler.fromSectionId(it).open(this, navFrom ?: "toc") }
    }

    private fun readIntent(intent: Intent) {
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        page = intent.getStringExtra(EXTRA_PAGE)?.let { name -> Page.values().firstOrNull { it.name == name } }
        sectionIdToOpen = intent.getStringExtra(EXTRA_SECTION_ID_TO_OPEN)
    }

    companion object {
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_PAGE = "extra_toc_page"
        const val EXTRA_SECTION_ID_TO_OPEN = "extra_section_id_to_open"

        /**
         * Opens the table of contents, on [page] when given, then on [sectionIdToOpen] when given;
         * an open one is brought to the front rather than started again.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, page: Page? = null, sectionIdToOpen: String? = null): Intent =
            Intent(context, TabletTocActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_PAGE, page?.name)
                .putExtra(EXTRA_SECTION_ID_TO_OPEN, sectionIdToOpen)
    }
}
