/*
 * Returns an observable of a TextView's text, emitting the current text first and then each
 * change.
 */
@file:JvmName("RxTextView")
@file:JvmMultifileClass

package widget.textchanges

import android.widget.TextView
import com.jakewharton.rxbinding4.InitialValueObservable

public fun TextView.textChanges(): InitialValueObservable<CharSequence> {
  return TextViewChangesObservable(this)
}
