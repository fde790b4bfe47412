package app.reactive;

import io.reactivex.rxjava3.core.q_2;

import operators.ObservableWrapper;

import holders.DisposableHolder;

import disposables.Disposable;

import functions.Consumer;

import plugins.RxPlugins;

/**
 * Stream whose upstream subscription is started explicitly.
 *
 * @param <T> Generic type of observable.
 */

public abstract class CallbackObservable<T> extends q_2<T> {
    /**
     * Reads holder.disposable once, right after subscribeWith returns, so only a disposable
     * delivered during that call is returned.
     */
    final public Disposable subscribeNow() {
        DisposableHolder holder = new DisposableHolder();
        subscribeWith(holder);
        return holder.disposable;
    }

    abstract public void dispose();

    abstract public void subscribeWith(Consumer<? super Disposable> observer);

    /**
     * Routed through RxPlugins.onAssembly like other assembled streams.
     */
    public q_2<T> asWrapped() {
        return RxPlugins.onAssembly(new ObservableWrapper<>(this));
    }
}
