package flipboard.flip

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup

/**
* Adapter for [FlipView]. Provides the Views which represent pages.
*/
abstract class FlipPagerAdapter {
    /**
     * Observers registered here are the ones notified by notifyDataSetChanged; each must be
     * unregistered by whoever registered it.
     */
    private val dataSetObservable = DataSetObservable()

    open fun startUpdate(container: ViewGroup) {}

    /**
     * Called when the views that represent the adapters pages need to be instantiated or restored.
     *
     * @param container        The [FlipView] that will contain your views.
     * @param position        The page that is being instantiated.
     */
    abstract fun instantiateItem(container: ViewGroup, position: Int): Any

    /**
     * Called when a page needs to be destroyed.
     *
     * @param container        The [FlipView] containing the pages.
     * @param position        The page that is being destroyed.
     */
    abstract fun destroyItem(container: ViewGroup, position: Int, obj: Any)

    /**
     * Indicate that the data set has been changed.
     */
    fun notifyDataSetChanged() {
        dataSetObservable.notifyChanged()
    }

    /**
     * Register an observer for data set changes.
     */
    fun registerDataSetObserver(observer: DataSetObserver) {
        dataSetObservable.registerObserver(observer)
    }

    /**
     * Unregister a data set observer.
     */
    fun unregisterDataSetObserver(observer: DataSetObserver) {
        dataSetObservable.unregisterObserver(observer)
    }

    open fun finishUpdate(container: ViewGroup) {}
    open fun setPrimaryItem(container: ViewGroup, position: Int, view: Any) {}

    /**
     * Determine if a view is associated with an instantiated object.
     */
    abstract fun isViewFromObject(view: View, obj: Any): Boolean

    /**
     * Returns the number of pages this adapter can provide.
     */
    abstract val count: Int

    /**
     * Provides state for the adapter that can later be restored.
     *
     * @return An object to save adapter state
     */
    open fun saveState(): Parcelable? {
        // Null means the adapter has no state, so there is nothing to pass to restoreState.
        return null
    }

    /**
     * Restores adapter from a previous state. May include restoring view instances if necessary.
     *
     * @param state A valid state object provided by [saveState]
     */
    open fun restoreState(state: Parcelable, loader: ClassLoader) {}

    /**
     * Returns POSITION_NONE if an item is no longer present in the adapter.
     */
    open fun getItemPosition(o: Any): Int {
        // The default reports every object as gone. A subclass whose pages survive data changes
        // must override this to return their position.
        return POSITION_NONE
    }

    companion object {
        /**
         * -1 can never be a real page position, because positions start at 0.
         */
        const val POSITION_NONE = -1
    }
}
