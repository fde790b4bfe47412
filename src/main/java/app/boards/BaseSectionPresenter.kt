/*
 * Drives a section's feed list: it records the last visible position while the user scrolls down,
 * scrolls back to the top with an optional undo snackbar, and starts, pauses, resumes or stops the
 * section's usage tracker in model as the loading overlay toggles. onCreate installs the scroll
 * listeners, registers the tracker in model and subscribes to view-duration and item-change
 * events. onDestroy disposes those subscriptions. Subclasses supply the views, the tracker and the
 * return-to-top action.
 */
package app.boards

import ads.DialogFactory
import ads.SectionStateHolder
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rx.bindView
import app.util2.observeOnComputation
import com.google.android.material.snackbar.Snackbar
import flipboard.flip.PageOffsetNotifier
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable

abstract class BaseSectionPresenter(
        private val section: Section,
        protected val model: SectionStateHolder,
        navFrom: String,
) : FeedScrollHost {
    /**
     * refreshFeed sets this to "background", and a stop in onSectionLeft replaces it with
     * model.title, so the next start reports that origin.
     */
    protected var navFrom = navFrom
        private set
    protected val subscriptions = mutableListOf<Disposable>()
    private var snackbar: Snackbar? = null
    private val displaySection = section

    protected val feedSection: Section
        get() = section

    override fun isScrollable() = enabled
    private val enabled = true

    /**
     * True when the list cannot scroll further up.
     */
    override fun isAtTop(): Boolean {
        return !recyclerView.canScrollVertically(-1)
    }

    abstract val rootView: View
    protected abstract val recyclerView: RecyclerView
    protected abstract val layoutManager: LinearLayoutManager

    /**
     * Stays NO_POSITION until the first layout, then changes only on downward scrolls. scrollTo
     * reads it to decide on a pre-jump, and returnToTopOfFeed uses it as the undo fallback.
     */
    protected var lastPosition = RecyclerView.NO_POSITION
        private set
    protected var isOverlayShown = false
        private set

    protected abstract fun createSectionState(): SectionViewUsageTracker

    override fun restoreScrollPosition(position: Int) {
        scrollTo(position)
    }

    override fun refreshFeed() {
        navFrom = "background"
    }

    override fun returnToTopOfFeed(showUndo: Boolean) {
        // Falls back to lastPosition when findFirstVisibleItemPosition() gives NO_POSITION. This
        // value is the snackbar's undo target.
        var top = layoutManager.findFirstVisibleItemPosition()
        if (top == RecyclerView.NO_POSITION) {
            top = lastPosition
        }
        scrollTo(0)
        snackbar?.let {
            DialogFactory.dismissSnackbar(it)
        }
        snackbar = if (showUndo) {
            createSnackbar(rootView, top)
        } else {
            null
        }
    }

    override fun setLoadingState(isLoading: Boolean, animate: Boolean) {
        // Acts only on a change, so repeated calls with the same value do not start or stop the
        // tracker twice. Showing the overlay starts or resumes tracking, and hiding it pauses or
        // stops tracking.
        if (isOverlayShown != isLoading) {
            isOverlayShown = isLoading
            PageOffsetNotifier.dispatchPageOffset(rootView, isLoading)
            if (isLoading) {
                onSectionEntered()
            } else {
                onSectionLeft()
            }
        }
    }

    private fun scrollTo(position: Int) {
        // Example: position 0 with lastPosition 40 jumps to 10, then smooth-scrolls to 0. Position
        // 25 jumps to 15 first. Position 5 with lastPosition 8 only smooth-scrolls.
        val visualPosition = lastPosition
        // jump near the target first so the smooth scroll stays short
        if (position == 0 && visualPosition > 10) {
            recyclerView.scrollToPosition(10)
        } else if (position > 10) {
            recyclerView.scrollToPosition(position - 10)
        }
        // Posted to the view's queue, so the smooth scroll starts on a later pass, after the
        // direct jump.
        recyclerView.post {
            recyclerView.smoothScrollToPosition(position)
        }
    }

    private fun onSectionLeft() {
        // A true flag marks the leave as temporary: the tracker is paused and the flag is cleared.
        // Otherwise the tracker is stopped. With no tracker in model, only the flag or navFrom
        // changes.
        if (model.sectionFlags[section] == true) {
            model.sectionStates[section]?.pause()
            model.sectionFlags[section] = false
        } else {
            model.sectionStates[section]?.stop(section, navFrom)
            navFrom = model.title
        }
    }

    /**
     * Resumes a paused tracker rather than starting a new session. Does nothing when model holds
     * no tracker for the section.
     */
    protected open fun onSectionEntered() {
        model.sectionStates[section]?.apply {
            if (isPaused) {
                resume()
            } else {
                start(section, navFrom)
            }
        }
    }

    fun addScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(onScrollListener)
    }

    fun removeScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    override fun getSavedInstanceState(): Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val rv = recyclerView
        // If the list is already laid out, the position is read now. Otherwise a one-shot listener
        // reads it after the next layout and removes itself.
        if (ViewCompat.isLaidOut(rv) && !rv.isLayoutRequested) {
            lastPosition = layoutManager.findLastVisibleItemPosition()
        } else {
            rv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v?.removeOnLayoutChangeListener(this)
                    lastPosition = layoutManager.findLastVisibleItemPosition()
                }
            })
        }

        val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Calls onReturnToTop each time scrolling settles while the overlay is shown.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isOverlayShown) {
                    onReturnToTop()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    lastPosition = layoutManager.findLastVisibleItemPosition()
                }
            }
        }
        recyclerView.addOnScrollListener(scrollListener)
        // Registered before the duration subscription below, so duration events find a tracker to
        // add to.
        model.sectionStates[section] = this.createSectionState()
        // Adds each view duration reported for this section's id to the tracker's viewedTime.
        subscriptions.add(
                SectionViewUsageTracker.itemViewDurations()
                        .bindView(recyclerView)
                        .filter { event -> event.sectionId == feedSection.sectionId }
                        .doOnNext { event ->
                            model.sectionStates[feedSection]?.let { usage ->
                                usage.viewedTime = usage.viewedTime + event.duration
                            }
                        }
                        .subscribe()
        )
        val observable = section.events.events()
                .bindView(rootView)
                .filter { event -> event is Section.Event.ItemsChanged }
        // Any item change in the section dismisses and drops the current undo snackbar.
        subscriptions.add(
                observeOnComputation(observable)
                        .doOnNext {
                            snackbar?.let {
                                DialogFactory.dismissSnackbar(it)
                            }
                            snackbar = null
                        }
                        .subscribe()
        )
    }

    /**
     * Always the section passed to the constructor, the same object that feedSection returns.
     */
    override fun getSection() = displaySection

    /**
     * Drops the snackbar reference without dismissing it, and disposes every collected
     * subscription.
     */
    override fun onDestroy() {
        snackbar = null
        subscriptions.forEach { it.dispose() }
    }

    abstract fun onReturnToTop()

    /**
     * Subclasses can override this to change the undo snackbar. Returning null means
     * returnToTopOfFeed keeps no snackbar.
     */
    open fun createSnackbar(view: View, position: Int): Snackbar? {
        return showUndoScrollToTopSnackbar(view, position)
    }
}
