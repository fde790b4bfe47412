/*
 * Provides property delegates that put off resource and view lookups until the property is first
 * read. The color, dimension, integer and string helpers wrap a Kotlin lazy block: the first read
 * resolves the value from the receiver's context or resources, and later reads return the stored
 * result. That first read must come after the receiver has a usable context. The view helpers pair
 * a finder lambda for the receiver's type with an id inside LazyProperty. A lookup that returns
 * null throws IllegalStateException naming the id and the property.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

inline fun Context.getContextColor(@ColorRes id: Int) = lazy { ContextCompat.getColor(this, id) }

inline fun View.getViewColor(@ColorRes id: Int) = lazy { ContextCompat.getColor(context, id) }

inline fun RecyclerView.ViewHolder.getHolderColor(@ColorRes id: Int) = lazy { ContextCompat.getColor(itemView.context, id) }

/**
 * getDimensionPixelSize turns the dimension into whole pixels for the current display density, so
 * the delegate yields an Int rather than a Float.
 */
inline fun Context.getContextDimen(@DimenRes id: Int) = lazy { resources.getDimensionPixelSize(id) }

inline fun Resources.getResourcesDimen(@DimenRes id: Int) = lazy { getDimensionPixelSize(id) }

inline fun View.getViewDimen(@DimenRes id: Int) = lazy { resources.getDimensionPixelSize(id) }

/** The same, with the view given first: `by getViewColor(this, R.color.x)`, `by getViewDimen(this, R.dimen.x)`. */
@JvmName("getViewColorOf")
fun getViewColor(view: View, @ColorRes id: Int) = view.getViewColor(id)

/**
 * Without the JVM name, this function and the View.getViewDimen extension would both compile to a
 * static getViewDimen(View, int) and clash.
 */
@JvmName("getViewDimenOf")
fun getViewDimen(view: View, @DimenRes id: Int) = view.getViewDimen(id)

inline fun RecyclerView.ViewHolder.getHolderDimen(@DimenRes id: Int) = lazy { itemView.resources.getDimensionPixelSize(id) }

inline fun Context.getContextInt(@IntegerRes id: Int) = lazy { resources.getInteger(id) }

inline fun Context.getContextString(@StringRes id: Int) = lazy { getString(id) }

inline fun View.getViewString(@StringRes id: Int) = lazy { resources.getString(id) }

inline fun RecyclerView.ViewHolder.getHolderString(@StringRes id: Int) = lazy { itemView.resources.getString(id) }


fun <V : View> Activity.findActivityView(id: Int): ReadOnlyProperty<Activity, V> = checkedViewFinder(id, viewFinder)

fun <V : View> View.findView(id: Int): ReadOnlyProperty<View, V> = checkedViewFinder(id, viewFinder)

/** The same lookup, with the view that holds the child given first: `by findView(this, R.id.x)`. */
@JvmName("findViewIn")
fun <V : View> findView(view: View, id: Int): ReadOnlyProperty<View, V> = view.findView(id)

fun <V : View> RecyclerView.ViewHolder.findHolderView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = checkedViewFinder(id, viewFinder)

/**
 * Ids are looked up in the order given, and the list keeps that order; an empty vararg gives an
 * empty list. The first missing id throws, and that id is the one named in the message.
 */
fun <V : View> RecyclerView.ViewHolder.findHolderViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> = checkedViewListFinder(ids, viewFinder)


/**
 * Inside each lambda, findViewById binds to the lambda's own receiver, which checkedViewFinder
 * supplies as the property owner when the delegate is read.
 */
private val Activity.viewFinder: Activity.(Int) -> View? get() = { findViewById(it) }

private val View.viewFinder: View.(Int) -> View? get() = { findViewById(it) }

private val RecyclerView.ViewHolder.viewFinder: RecyclerView.ViewHolder.(Int) -> View? get() = { itemView.findViewById(it) }


/**
 * throwViewNotFound returns Nothing, so the elvis expression stays non-null before the cast to the
 * requested view type.
 */
private fun <T, V : View> checkedViewFinder(id: Int, finder: T.(Int) -> View?): LazyProperty<T, V> = LazyProperty({ t: T, desc: KProperty<*> -> (finder(t, id) ?: throwViewNotFound(id, desc)) as V })

private fun <T, V : View> checkedViewListFinder(ids: IntArray, finder: T.(Int) -> View?): LazyProperty<T, List<V>> = LazyProperty({ t: T, desc: KProperty<*> -> ids.map { id -> finder(t, id) ?: throwViewNotFound(id, desc) } as List<V> })


/**
 * For id 42 on a property named title, the message reads "View ID 42 for 'title' not found."
 */
private fun throwViewNotFound(id: Int, desc: KProperty<*>): Nothing = throw IllegalStateException("View ID $id for '${desc.name}' not found.")
