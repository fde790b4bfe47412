/*
 * Observable that passes a separate target object, rather than itself, to observers as the source.
 */
package com.flipboard.util;

public class Observable$Proxy<E, M, A> extends com.flipboard.util.Observable<E, M, A> {
    final E target;


    public Observable$Proxy(E target) {
        this.target = target;
    }


    @Override
    public E self() {
        return target;
    }
}
