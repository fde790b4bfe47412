/*
 * Tracks which items the user has read, keyed by link URL, along with an in-memory scroll position
 * per link. Read flags live in a 100-entry LRU cache. getInstance restores the cache from the
 * persisted "readstate" list, and every markRead rewrites that list. getItemState combines the
 * read flag with FeedManager's previous refresh time to classify an item as READ, NEW or NORMAL.
 */
package flipboard.boxer.settings;

import android.util.ArrayMap;
import android.util.LruCache;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.model.Item;
import flipboard.toolbox.persist.Persister;

import java.util.ArrayList;
import java.util.Map;

public class ReadStateManager {
    private static ReadStateManager instance;
    private Persister persister;
    /**
     * Holds at most 100 links. The least recently used ones are evicted, so older reads are
     * forgotten and will show as unread again.
     */
    private final LruCache<String, Boolean> readCache = new LruCache<String, Boolean>(100);
    /**
     * Kept only in memory, so positions do not survive process restart.
     */
    private final Map<String, Integer> positions = new ArrayMap<>();

    public static ReadStateManager getInstance() {
        if (instance == null) {
            instance = new ReadStateManager();
            instance.persister = BoxerApplication.instance.persister;
            ReadState state = instance.persister.get("readstate", ReadState.class);
            if (state != null) {
                for (String key : state.readLinks) {
                    instance.readCache.put(key, true);
                }
            }
        }
        return instance;
    }

    public int getPosition(String linkURL) {
        Integer position = positions.get(linkURL);
        // Links with no stored position start at 0.
        return position == null ? 0 : position;
    }

    public synchronized void setPosition(String linkURL, int position) {
        positions.put(linkURL, position);
    }

    /**
     * READ takes precedence over NEW. An unread item created after the previous feed refresh time
     * is NEW, and any other unread item is NORMAL.
     */
    public static ItemState getItemState(Item item) {
        boolean read = getInstance().isRead(item);
        boolean isNew = item.dateCreated > FeedManager.getInstance().getPreviousRefreshTime();
        return read ? ItemState.READ
                : isNew ? ItemState.NEW
                : ItemState.NORMAL;
    }

    public boolean isRead(Item item) {
        Boolean read = readCache.get(getItemKey(item));
        return read == null ? false : read;
    }

    /**
     * Rewrites the whole persisted list from a snapshot of the cache after each mark, so the
     * stored list mirrors the 100-entry limit. The event is posted after persisting.
     */
    public synchronized void markRead(Item item) {
        readCache.put(getItemKey(item), true);

        Map<String, Boolean> snapshot = readCache.snapshot();
        ReadState state = new ReadState();
        for (String key : snapshot.keySet()) {
            if (readCache.get(key)) {
                state.readLinks.add(key);
            }
        }
        persister.put("readstate", state);

        BoxerApplication.instance.eventBus.post(new ReadStateChangedEvent(this, item));
    }

    synchronized String getItemKey(Item item) {
        return item.linkURL;
    }

    public static class ReadStateChangedEvent {
        final ReadStateManager manager;
        private final Item item;

        public ReadStateChangedEvent(ReadStateManager manager, Item item) {
            this.manager = manager;
            this.item = item;
        }
    }

    public enum ItemState {
        NORMAL,
        NEW,
        READ,
    }

    static class ReadState {
        /**
         * 已读条目的linkURL
         */
        ArrayList<String> readLinks = new ArrayList<>();
    }
}
