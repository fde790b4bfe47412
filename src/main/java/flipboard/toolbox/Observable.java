/*
 * Observers live in an array that addObserver replaces with a copy one slot longer instead of
 * growing it in place, so notifyObservers walks whichever array it read when it began. Each
 * observer receives getSelf(), the message and the argument, in order of registration.
 */
package flipboard.toolbox;

import com.flipboard.util.Observer;

/**
 * Keeps a list of {@link Observer}s and passes each of them the sender,
 * a message and an argument.
 */
@SuppressWarnings("unchecked")
public class Observable<E, M, A> {
	static final Object[] EMPTY_OBSERVERS = new Object[0];
	protected Object observers[] = EMPTY_OBSERVERS;

	/**
	 * Unchecked cast that relies on subclasses naming themselves as E, as AppStateHelper does.
	 */
	public E getSelf() {
		return (E) this;
	}

	public synchronized void addObserver(Observer<E, M, A> observer) {
		if (observer == null) {
			throw new NullPointerException("null observer");
		}
		Object swap[] = new Object[observers.length + 1];
		System.arraycopy(observers, 0, swap, 0, observers.length);
		observers = swap;
		observers[observers.length - 1] = observer;
	}

	public void notifyObservers(M message, A argument) {
		for (Object observer : observers) {
			notifyObserver((Observer<E, M, A>)observer, message, argument);
		}
	}

	public void notifyObserver(Observer<E, M, A> observer, M message, A argument) {
		if (observer != null) {
			observer.notify(getSelf(), message, argument);
		}
	}
}
