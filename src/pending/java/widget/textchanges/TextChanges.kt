@file:JvmName("RxTextView")
@file:JvmMultifileClass

package widget.textchanges

import android.widget.TextView
import qh.a_2

/**
 * Each subscription creates a separate listener on this TextView.
 */
public fun TextView.textChanges(): a_2<CharSequence> {
  return TextViewChangesObservable(this)
}
