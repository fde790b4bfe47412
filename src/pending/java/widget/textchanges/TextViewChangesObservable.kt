package widget.textchanges

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.reactivex.rxjava3.core.Observer
import qh.a_2
import wn.b_2

internal class TextViewChangesObservable(private val view: TextView) : a_2<CharSequence>() {

  // Current text of the view
  override fun a() = view.text

  // Attach a listener that forwards each text change to the observer
  override fun b(observer: Observer<in CharSequence>) {
    val listener = Listener(view, observer)
    // Hand the listener to the observer before registering it, so the observer holds it before the
    // first change arrives.
    observer.onSubscribe(listener)
    view.addTextChangedListener(listener)
  }

  private class Listener(
      private val view: TextView,
      private val observer: Observer<in CharSequence>
    ) : b_2(), TextWatcher {

    // Stop listening for text changes
    override fun b() = view.removeTextChangedListener(this)

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
      // No onNext is sent once a() is true, even while the watcher is still registered.
      if (!a()) {
        observer.onNext(charSequence)
      }
    }

    override fun afterTextChanged(editable: Editable) {}
  }
}
