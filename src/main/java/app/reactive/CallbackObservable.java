/*
 * Observable base whose subclasses start their upstream subscription on demand: subscribeNow runs
 * subscribeWith with a ConnectConsumer and returns the Disposable it captured, while asWrapped
 * hides this type behind a plain Observable.
 */
package app.reactive;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.internal.operators.observable.ObservableHide;

import io.reactivex.rxjava3.internal.util.ConnectConsumer;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.functions.Consumer;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/**
 * Stream whose upstream subscription is started explicitly.
 *
 * @param <T> Generic type of observable.
 */

public abstract class CallbackObservable<T> extends Observable<T> {
    final public Disposable subscribeNow() {
        ConnectConsumer holder = new ConnectConsumer();
        subscribeWith(holder);
        // Null unless subscribeWith handed a Disposable to the holder before returning.
        return holder.disposable;
    }

    abstract public void dispose();

    abstract public void subscribeWith(Consumer<? super Disposable> observer);

    public Observable<T> asWrapped() {
        return RxJavaPlugins.onAssembly(new ObservableHide<>(this));
    }
}
