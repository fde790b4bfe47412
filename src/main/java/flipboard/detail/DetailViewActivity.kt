/*
 * Pages through a list of items with a DetailPresenter and reports how long the screen was in the
 * foreground. onResume stamps resumedAt, onPause adds the time since then to totalElapsed, and
 * onDestroy posts the total in a DetailReadEvent. A back press first goes to the current page's
 * web view history.
 */
package flipboard.detail

import android.os.Bundle
import android.os.SystemClock
import flipboard.activities.FlipboardActivity
import flipboard.item.ValidItem
import flipboard.gui.section.DetailReadEvent
import flipboard.gui.section.SectionEventBus
import flipboard.service.FlipboardManager

class DetailViewActivity : FlipboardActivity() {
    private lateinit var sectionId: String
    private lateinit var items: List<ValidItem>
    private lateinit var presenter: DetailPresenter

    override val pageName: String
        get() = "item"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state takes precedence over the intent, so a recreated activity reopens at the
        // page last shown rather than at the original start index.
        val extras = savedInstanceState ?: intent.extras!!

        sectionId = extras.getString(extraSectionIdKey)!!
        items = extras.getParcelableArrayList<ValidItem>(extraItemsKey)!!
        val startIndex = extras.getInt(extraStartIndexKey)
        val presenter = DetailPresenter(this, sectionId, items, startIndex)
        setContentView(presenter.pager)
        this.presenter = presenter
    }

    override fun onResume() {
        super.onResume()
        presenter.resumedAt = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        presenter.totalElapsed += elapsedRealtime - presenter.resumedAt
        // Zero marks the screen as not resumed, so onDestroy does not count this span a second
        // time.
        presenter.resumedAt = 0
        super.onPause()
    }

    override fun onDestroy() {
        var duration = presenter.totalElapsed
        // Adds any span still open when the activity is destroyed without a pause; for example,
        // 5000 in totalElapsed plus 2000 since resume posts 7000.
        if (presenter.resumedAt > 0) {
            duration += SystemClock.elapsedRealtime() - presenter.resumedAt
        }
        SectionEventBus.bus.post(DetailReadEvent(presenter.itemId, duration))
        super.onDestroy()
    }

    override fun onBackPressed() {
        (presenter.pager.currentView as? DetailPageView)?.let {
            val now = SystemClock.uptimeMillis()
            if (!FlipboardManager.getInstance().isTransitioning()) {
                var handled = false
                // A press within 400 ms of this page's last one skips the web view and falls
                // through to the default back handling.
                if (now - it.lastBackTime >= 400) {
                    it.lastBackTime = now
                    if (it.webView.canGoBack()) {
                        it.webView.goBack()
                        handled = true
                    }
                }
                if (handled) {
                    // The embedded webview made the decision. Noop.
                    return
                }
            }
        }
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        with (outState) {
            putString(extraSectionIdKey, sectionId)
            putInt(extraStartIndexKey, presenter.pager.currentItem)
            putParcelableArrayList(extraItemsKey, items.toArrayList())
        }
    }

    companion object {
        val extraSectionIdKey = "extra_section_id"
            get
        val extraItemsKey = "extra_items"
            get
        val extraStartIndexKey = "extra_start_index"
            get

        /**
         * Reuses the list when it is already an ArrayList, else copies it, because
         * putParcelableArrayList takes an ArrayList.
         */
        fun <T> List<T>.toArrayList(): ArrayList<T> = this as? ArrayList ?: ArrayList<T>(this)
    }
}
