package app.rx

import android.view.View
import com.trello.rxlifecycle4.LifecycleTransformer
import com.trello.rxlifecycle4.RxLifecycle
import com.trello.rxlifecycle4.android.ActivityEvent
import app.view.FragmentLifecycleEvent
import com.trello.rxlifecycle4.android.RxLifecycleAndroid

/**
 * Helper class for binding to the standard [LifecycleTransformer] transformers
 */
object LifecycleBinder {
    /**
     * Returns a LifecycleTransformer bound to the [View] lifecycle
     */
    @JvmStatic
    fun <T> bindView(view: View): LifecycleTransformer<T> {
        // The binding's lifetime follows the given view rather than an activity or fragment.
        return RxLifecycleAndroid.bindView(view)
    }

    /**
     * Returns a LifecycleTransformer bound to the [ActivityLifecycleProvider] until its DESTROY event
     */
    @JvmStatic
    fun <T> bindActivityUntilDestroy(activity: ActivityLifecycleProvider): LifecycleTransformer<T> {
        // The stream ends only when the provider's events emit DESTROY. A provider that never
        // emits it keeps the subscription alive.
        return RxLifecycle.bindUntilEvent(activity.getLifecycleEvents(), ActivityEvent.DESTROY)
    }

    /**
     * Returns a LifecycleTransformer bound to the [FragmentLifecycleProvider] until its DESTROY event
     */
    @JvmStatic
    fun <T> bindFragmentUntilDestroy(fragment: FragmentLifecycleProvider): LifecycleTransformer<T> {
        return RxLifecycle.bindUntilEvent(fragment.getLifecycleEvents(), FragmentLifecycleEvent.DESTROY)
    }
}
