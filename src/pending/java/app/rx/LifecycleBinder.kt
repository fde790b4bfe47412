package app.rx

import android.view.View

/**
 * Helper class for binding to the standard [nk.a_2] transformers
 */
object LifecycleBinder {
    /**
     * Returns a LifecycleTransformer bound to the [View] lifecycle
     */
    @JvmStatic
    fun <T> bindView(view: View): nk.a_2<T> {
        // The binding's lifetime follows the given view rather than an activity or fragment.
        return ok.c_2.a(view)
    }

    /**
     * Returns a LifecycleTransformer bound to the [ActivityLifecycleProvider] until its DESTROY event
     */
    @JvmStatic
    fun <T> bindActivityUntilDestroy(activity: ActivityLifecycleProvider): nk.a_2<T> {
        // The stream ends only when the provider's events emit DESTROY. A provider that never
        // emits it keeps the subscription alive.
        return nk.c_2.b(activity.getLifecycleEvents(), ok.a_2.DESTROY)
    }

    /**
     * Returns a LifecycleTransformer bound to the [FragmentLifecycleProvider] until its DESTROY event
     */
    @JvmStatic
    fun <T> bindFragmentUntilDestroy(fragment: FragmentLifecycleProvider): nk.a_2<T> {
        return nk.c_2.b(fragment.getLifecycleEvents(), ok.b_2.DESTROY)
    }
}
