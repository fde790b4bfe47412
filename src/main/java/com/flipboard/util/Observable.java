/*
 * Keeps a list of observers and passes each a message and argument, together with the source
 * object returned by self(). The list is copy-on-write: addObserver and removeObserver are
 * synchronized and install a new array. notifyObservers iterates the array it reads without
 * locking, so an observer added or removed during a notification pass does not change that pass.
 */
package com.flipboard.util;

public class Observable<E, M, A> {
    final static Object[] EMPTY_OBSERVERS = new Object[0];
    protected Object[] observers = EMPTY_OBSERVERS;


    /**
     * Correct only when this object is itself an E; Observable$Proxy overrides it to return its
     * target.
     */
    public E self() {
        return (E) this;
    }


    public synchronized void addObserver(Observer<E, M, A> observer) {
        if (observer == null) {
            throw new NullPointerException("null observer");
        }
        // Duplicates are allowed, and an observer added twice is notified twice.
        Object[] newObservers = new Object[observers.length + 1];
        System.arraycopy(observers, 0, newObservers, 0, observers.length);
        newObservers[newObservers.length - 1] = observer;
        observers = newObservers;
    }

    public synchronized void removeObserver(Observer<E, M, A> observer) {
        if (observer == null) {
            throw new NullPointerException("null observer");
        }
        int removed = 0;
        // Every entry identical to the observer is removed; scanning from the end keeps the
        // indices of entries not yet visited valid after each removal.
        for (int i = observers.length; --i >= 0;) {
            if (observers[i] == observer) {
                if (observers.length == 1) {
                    observers = EMPTY_OBSERVERS;
                } else {
                    Object[] newObservers = new Object[observers.length - 1];
                    System.arraycopy(observers, 0, newObservers, 0, i);
                    if ((i + 1) < observers.length) {
                        System.arraycopy(observers, i + 1, newObservers, i, observers.length - (i + 1));
                    }
                    observers = newObservers;
                }
                removed++;
            }
        }
        if (removed == 0) {
            Log.main.warning("cannot remove observer: %s from %s, %t", observer, this);
        }
    }

    public void notifyObservers(M message, A argument) {
        // The array field is read once when the loop starts, so concurrent add or remove calls do
        // not affect an iteration in progress.
        for (Object observer : observers) {
            notifyObserver((Observer<E, M, A>) observer, message, argument);
        }
    }

    public void notifyObserver(Observer<E, M, A> observer, M message, A argument) {
        observer.notify(self(), message, argument);
    }

}
