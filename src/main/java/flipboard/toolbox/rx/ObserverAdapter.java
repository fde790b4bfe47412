package flipboard.toolbox.rx;

import android.util.Log;

import rx.Observer;

/**
 * An RxJava 1 observer that does nothing by default: subclasses take the calls they need. An error
 * is logged.
 */
public class ObserverAdapter<T> implements Observer<T> {
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        Log.w("boxer", "observed error", e);
    }

    @Override
    public void onNext(T t) {
    }
}
