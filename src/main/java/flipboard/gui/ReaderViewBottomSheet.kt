/*
 * A bottom-sheet dialog fragment that shows a reader-mode page for one feed item in a WebView,
 * under a toolbar with reader-mode, flip and share actions. Callers build it with create, which
 * packs the document, HTML, ids and flags into the arguments bundle. onCreate unpacks them into
 * fields, and onCreateDialog then inflates the layout and wires the toolbar and WebView from those
 * fields, so onCreate must run first. Each lifecycle callback also pushes an event into a subject
 * that getLifecycleEvents exposes. onStart forces the sheet fully open and keeps it there.
 */
package flipboard.gui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.view.FragmentLifecycleEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionNavArgs
import flipboard.gui.section.AdOverrideSettings
import flipboard.gui.section.SocialActionRouter
import flipboard.gui.section.TopicActionInfo
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import app.rx.FragmentLifecycleProvider

class ReaderViewBottomSheet : BottomSheetDialogFragment(), FragmentLifecycleProvider {
    /**
     * Assigned in setupBehavior during onCreateDialog; onStart reads it, so the dialog must
     * already be built by then.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    /**
     * The callback registered by the last onStart, kept so the next onStart can remove it first
     * and this fragment never has more than one registered.
     */
    private var stateCallback: BottomSheetBehavior.BottomSheetCallback? = null

    /**
     * Subscribers receive only events emitted after they subscribe; earlier lifecycle events are
     * not replayed.
     */
    private val lifecycleEvents: PublishSubject<FragmentLifecycleEvent> = PublishSubject.create()
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private var launchedFromInsideFlipboard = false
    private var partnerId: String? = null
    private var readerDocument: ReaderDocument? = null

    override fun getLifecycleEvents(): Observable<FragmentLifecycleEvent> {
        // hide() exposes the subject only as an Observable, so callers can read events but cannot
        // push them.
        return lifecycleEvents.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleEvents.onNext(FragmentLifecycleEvent.CREATE)

        // initialize section, item, and reader document
        arguments?.let { args ->
            launchedFromInsideFlipboard =
                args.getBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
            // With a default, getString returns the current field value when the key is absent, so
            // partnerId stays null unless the caller passed one.
            partnerId = args.getString("argument_partner_id", partnerId)
            readerDocument = args.getParcelable("reader_document")
            // Section and item are lateinit and set only here; if arguments is null they stay
            // unset and setupToolbar throws when it reads them.
            section = FlipboardManager.instance.currentUser.getSectionById(args.getString("argument_section_id", ""))
            // An unknown or missing item id falls back to an empty FeedItem, so the toolbar still
            // has an item to bind.
            item = section.findItemById(args.getString("argument_item_id")) ?: FeedItem()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleEvents.onNext(FragmentLifecycleEvent.ATTACH)
    }

    override fun onDetach() {
        lifecycleEvents.onNext(FragmentLifecycleEvent.DETACH)
        super.onDetach()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // BottomSheetDialogFragment builds a BottomSheetDialog, which this cast relies on to reach
        // its behavior.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val contentView = View.inflate(context, flipboard.core.R.layout.reader_view_bottomsheet, null)
        dialog.setContentView(contentView)
        setupBehavior(dialog)

        // Both setup steps read section, item, flags and readerDocument, so they depend on
        // onCreate having filled them.
        setupToolbar(contentView)
        setupWebView(contentView)

        dialog.setOnKeyListener { _, keyCode, event -> handleBackKey(keyCode, event) }

        return dialog
    }

    private fun setupBehavior(dialog: BottomSheetDialog) {
        bottomSheetBehavior = dialog.behavior
    }

    private fun setupToolbar(contentView: View) {
        contentView.findViewById<FLToolbar>(flipboard.core.R.id.toolbar)!!.apply {

            // The navigation control is shown only when the sheet was not launched from inside
            // Flipboard.
            setNavigationOptions(
                isStatic = true,
                isNavVisible = !launchedFromInsideFlipboard,
                partnerID = partnerId)
            bindSocialMenu(section, item, false, item, "detail", false)

            // The reader-mode item is forced always visible and enabled; tapping it dismisses the
            // sheet through handleToolbarMenuItem.
            menu.findItem(flipboard.core.R.id.menu_reader_view_mode).apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                isEnabled = true
                setIcon(flipboard.core.R.drawable.ic_blnc_reader_filled)
            }
            // Runs after the reader icon is swapped, so the tint pass covers the new drawable.
            tintMenuIcons()

            addMenuItemClickListener { handleToolbarMenuItem(it) }
        }
    }

    private fun setupWebView(contentView: View) {
        contentView.findViewById<WebView>(flipboard.core.R.id.reader_view_preview)!!.apply {
            webChromeClient = ReaderChromeClient()
            settings.javaScriptEnabled = true

            val readerWebViewClient = ReaderWebViewClient(contentView.context)
            webViewClient = readerWebViewClient
            // The document is passed to the client only when one was supplied, and before any page
            // loads.
            readerDocument?.let { readerWebViewClient.readerDocument = it }

            val readerHtml = arguments?.getString("reader_html")
            if (readerHtml != null) {
                // The string is loaded as page markup with an empty base URL; with no reader_html
                // nothing is loaded and the view stays blank.
                loadDataWithBaseURL("", readerHtml, "text/html", "UTF-8", "")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleEvents.onNext(FragmentLifecycleEvent.CREATE_VIEW)
    }

    override fun onStart() {
        super.onStart()
        lifecycleEvents.onNext(FragmentLifecycleEvent.START)
        // Reset to expanded on every start, including a return from the background.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        // Removing the old callback first keeps repeated starts from stacking duplicate callbacks.
        stateCallback?.let { bottomSheetBehavior.removeBottomSheetCallback(it) }
        val callback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // Dragging and half-expanded states are snapped back to expanded, so the sheet
                    // stays at full height; other states such as hidden fall through unchanged.
                    BottomSheetBehavior.STATE_DRAGGING, BottomSheetBehavior.STATE_HALF_EXPANDED ->
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                    else -> {
                        // Do nothing
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        }
        stateCallback = callback
        bottomSheetBehavior.addBottomSheetCallback(callback)
    }

    override fun onStop() {
        // Stop, detach and destroy events are emitted before the super call, so subscribers see
        // them while the fragment is still in its earlier state.
        lifecycleEvents.onNext(FragmentLifecycleEvent.STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        lifecycleEvents.onNext(FragmentLifecycleEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDestroy() {
        lifecycleEvents.onNext(FragmentLifecycleEvent.DESTROY)
        super.onDestroy()
    }

    /**
     * Returns true for the three handled ids and false for any other, leaving those items
     * unhandled here.
     */
    private fun handleToolbarMenuItem(menuItem: MenuItem) = when (menuItem.itemId) {
        flipboard.core.R.id.menu_reader_view_mode -> {
            dialog?.dismiss()
            true
        }
        flipboard.core.R.id.menu_flip -> {
            // The sheet is dismissed before routing; the cast requires the host activity to be a
            // FlipboardActivity, otherwise it throws.
            dialog?.dismiss()
            // topicName is the title of the item's topic section link, or null when the item has
            // none.
            SocialActionRouter.dispatchInfo(SectionNavArgs(activity as FlipboardActivity, section, "detail"), TopicActionInfo.ItemActionInfo(item, topicName = item.topicSectionLink?.title))
            true
        }
        flipboard.core.R.id.menu_share_system -> {
            dialog?.dismiss()
            SocialActionRouter.handleShareInfo(SectionNavArgs(activity as FlipboardActivity, section, "detail"), AdOverrideSettings.ItemShareInfo(this.item))
            true
        }
        else -> false
    }

    private fun handleBackKey(keyCode: Int, event: KeyEvent): Boolean {
        // Only the release of Back is consumed, and it finishes the host activity, not just the
        // sheet; the press and other keys return false and go on to the dialog's own handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // With no attached activity nothing is finished, yet the key is still reported as
            // handled.
            activity?.finish()
            return true
        }
        return false
    }

    companion object {
        @JvmStatic
        fun create(
            readerDocument: ReaderDocument,
            readerHtmlFile: String,
            itemId: String,
            sectionId: String,
            launchedFromInsideFlipboard: Boolean,
            partnerId: String?
        ) = ReaderViewBottomSheet().apply {
            // These keys must match the ones read in onCreate and setupWebView; a mismatch
            // silently falls back to defaults.
            arguments = Bundle().apply {
                putParcelable("reader_document", readerDocument)
                putString("reader_html", readerHtmlFile)
                putBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
                putString("argument_partner_id", partnerId)
                putString("argument_item_id", itemId)
                putString("argument_section_id", sectionId)
            }
        }
    }
}
