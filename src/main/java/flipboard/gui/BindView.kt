/*
 * Extension functions for views, activities and RecyclerView view holders that each return a
 * read-only property delegate for a child view found by id, built by handing the id to findView,
 * findActivityView, findHolderView or findHolderViews.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty

// The names callers use for the view-lookup delegates of LazyViewProperties.kt.

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = findView(id)

/**
 * bindViewById and bind do the same lookup as bindView under other names.
 */
fun <V : View> View.bindViewById(id: Int): ReadOnlyProperty<View, V> = findView(id)

fun <V : View> View.bind(id: Int): ReadOnlyProperty<View, V> = findView(id)

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = findActivityView(id)

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = findHolderView(id)

fun <V : View> RecyclerView.ViewHolder.bindItemView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = findHolderView(id)

fun <V : View> RecyclerView.ViewHolder.bindViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> = findHolderViews(*ids)
