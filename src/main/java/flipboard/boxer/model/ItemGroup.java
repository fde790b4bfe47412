/*
 * Groups items under an optional title, remote id and topic id, with a fixed flag marking top
 * stories; constructors without the flag set it to false.
 */
package flipboard.boxer.model;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
    /**
     * Starts empty and mutable, so groups built without an item can be filled later.
     */
    public List<Item> items = new ArrayList<>();
    public String title;
    public String remoteId;
    public String topicId;

    public final boolean isTopStories;

    public ItemGroup(Item item, boolean isTopStories) {
        this.isTopStories = isTopStories;
        this.items.add(item);
    }

    public ItemGroup(String title, String remoteId, String topicId, boolean isTopStories) {
        this.title = title;
        this.remoteId = remoteId;
        this.topicId = topicId;
        this.isTopStories = isTopStories;
    }

    public ItemGroup(boolean isTopStories) {
        this.isTopStories = isTopStories;
    }

    public ItemGroup(Item item) {
        this(item, false);
    }

    public ItemGroup() {
        this(false);
    }
}
