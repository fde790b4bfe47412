package app.reactive;

import io.reactivex.rxjava3.core.Observable;

/**
 * Stream that is tagged with a key value.
 *
 * @param <T> Generic type of observable
 */

public abstract class KeyedObservable<K, T> extends Observable<T> {
    /**
     * Set once at construction and visible only within this package.
     */
    final K key;

    protected KeyedObservable(K key) {
        this.key = key;
    }
}
