/*
 * Read-only List over the given array, which is held as passed rather than copied; add, set and
 * remove fall through to AbstractList, which throws.
 */
package flipboard.toolbox;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class ImmutableList<T> extends AbstractList<T> implements RandomAccess {
	private final T items[];

	public ImmutableList(T[] existing) {
		items = existing;
	}

	@Override
	public T get(int location) {
		return items[location];
	}

	@Override
	public int size() {
		return items.length;
	}

	@Override
	public boolean contains(Object obj) {
		boolean contains = false;
		for (T t : items) {
			if (t.equals(obj)) {
				contains = true;
				break;
			}
		}
		return contains;
	}
}
