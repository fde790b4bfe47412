package flipboard.gui.toc

import android.widget.ViewFlipper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.rx.bindView
import app.util2.observeOnMain
import com.flipboard.util.Log
import flipboard.activities.TOCActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionsChangedEvent
import flipboard.service.SocialService

/**
 * The older tablet table of contents: the user's sections in the user's order, laid out as pages of
 * [SECTIONS_PER_PAGE] tiles ([TOCPage]) shown one at a time. A pull down asks the host to sync the
 * sections again; the indicator stops when that sync ends. Sheets shown over the screen are its panels.
 */
class TOCView(private val activity: TOCActivity) : SwipeRefreshLayout(activity) {

    private val flipper = ViewFlipper(activity)
    private val pageList = ArrayList<TOCPage>()

    init {
        addView(flipper)
        setOnRefreshListener { activity.refreshSections() }
        showSections(FlipboardManager.instance.user.sections)
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: android.view.View) {
                SocialService.scopeEvents.events().filter { it is SectionsChangedEvent }.bindView(v).observeOnMain()
                    .subscribe { showSections(it.user.sections) }
                FlipboardManager.instance.user.syncStatusListeners.events()
                    .filter { it != SocialService.SyncStatus.SYNC_STARTED }.bindView(v).observeOnMain()
                    .subscribe { isRefreshing = false }
            }

            override fun onViewDetachedFromWindow(v: android.view.View) {}
        })
    }

    val pages: List<TOCPage>
        get() = pageList

    var currentViewIndex: Int
        get() = flipper.displayedChild
        set(index) {
            if (pageList.isNotEmpty()) flipper.displayedChild = index.coerceIn(0, pageList.size - 1)
        }

    /** Whether a sheet is open over the screen. */
    fun isPanelOpen(): Boolean = activity.bottomSheetLayout.isSheetShowing

    fun closePanels() = activity.bottomSheetLayout.dismissSheet()

    private fun showSections(sections: List<Section>) {
        val index = currentViewIndex
        val connected = FlipboardManager.instance.networkManager.isConnected()
        flipper.removeAllViews()
        pageList.clear()
        sections.chunked(SECTIONS_PER_PAGE).forEach { pageSections ->
            val page = TOCPage(activity, pageSections)
            page.setConnected(connected)
            pageList.add(page)
            flipper.addView(page)
        }
        currentViewIndex = index
    }

    companion object {
        const val SECTIONS_PER_PAGE = 6

        @JvmField
        val log: Log = Log.getLog("toc")
    }
}
