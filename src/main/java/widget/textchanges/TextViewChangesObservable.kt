package widget.textchanges

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.reactivex.rxjava3.core.Observer
import com.jakewharton.rxbinding4.InitialValueObservable
import io.reactivex.rxjava3.android.MainThreadDisposable

internal class TextViewChangesObservable(private val view: TextView) : InitialValueObservable<CharSequence>() {

  // Current text of the view
  override val initialValue: CharSequence
    get() = view.text

  // Attach a listener that forwards each text change to the observer
  override fun subscribeListener(observer: Observer<in CharSequence>) {
    val listener = Listener(view, observer)
    // Hand the listener to the observer before registering it, so the observer holds it before the
    // first change arrives.
    observer.onSubscribe(listener)
    view.addTextChangedListener(listener)
  }

  private class Listener(
      private val view: TextView,
      private val observer: Observer<in CharSequence>
    ) : MainThreadDisposable(), TextWatcher {

    // Stop listening for text changes
    override fun onDispose() = view.removeTextChangedListener(this)

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
      // No onNext is sent once disposed, even while the watcher is still registered.
      if (!isDisposed) {
        observer.onNext(charSequence)
      }
    }

    override fun afterTextChanged(editable: Editable) {}
  }
}
