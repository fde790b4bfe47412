/*
 * Pools reusable objects in per-key lists, with the LruCache bounding how many keys are kept and
 * maxPerKey bounding each list. addToBin appends and removeFromBin takes the oldest item, both
 * under the cache's lock, and Recyclable objects are told when they enter or leave.
 */
package flipboard.toolbox;

import android.util.Log;
import android.util.LruCache;

import java.util.LinkedList;

public class RecycleBin<T> {
	private final LruCache<T, LinkedList<Object>> cache;
	private final int maxPerKey;
	private boolean debug = false;

	public RecycleBin(int maxSize, int maxItemsPerKey) {
		this.cache = new LruCache<T, LinkedList<Object>>(maxSize);
		this.maxPerKey = maxItemsPerKey;
	}

	public boolean addToBin(T reuseKey, Object objectToStore) {
		boolean added = false;
		synchronized (cache) {
			LinkedList<Object> items = cache.get(reuseKey);
			if (items == null) {
				items = new LinkedList<Object>();
				cache.put(reuseKey, items);
			}

			// why do we check contains()??
			if (items.size() < maxPerKey && !items.contains(objectToStore)) {
				added = items.add(objectToStore);
			}

			if (added) {
				log("[add] Added item: %s to recycle bin, new count: %d", objectToStore, items.size());
			}

			// This callback runs whether or not the item was stored, for example when the list is
			// already full.
			if (objectToStore instanceof RecycleBin$Recyclable) {
				log("[add] object: %s is a Recyclable, calling onAddToBin callback", objectToStore);
				((RecycleBin$Recyclable) objectToStore).onAddToBin(this);
			}
		}

		return added;
	}

	public <C> C removeFromBin(T reuseKey, Class<C> objectType) {
		Object binItem = null;
		if (reuseKey != null && objectType != null) {
			synchronized (cache) {
				LinkedList<Object> items = cache.get(reuseKey);
				if (items != null && !items.isEmpty()) {
					binItem = items.removeFirst();

					log("[remove] Removed item: %s from recycle bin, new count: %d", binItem, items.size());

					if (binItem instanceof RecycleBin$Recyclable) {
						((RecycleBin$Recyclable) binItem).onRemoveFromBin(this);
					}
				}

				// When the list is empty, binItem is null and cast returns null. An item of the
				// wrong type is logged and has already left the bin.
				try {
					return objectType.cast(binItem);
				}
				catch (ClassCastException e) {
					log("[remove] Invalid cast of object: %s to class: %s", binItem, objectType);
				}
			}
		}

		return null;
	}

	private void log(String message, Object... formatArgs) {
		if (debug) {
			Log.d("RecycleBin", String.format(message, formatArgs));
		}
	}
}
