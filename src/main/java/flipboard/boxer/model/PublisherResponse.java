/*
 * A page of publisher items parsed by Gson, with a check that every item is present and valid.
 */
package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

public class PublisherResponse {
    @Expose public String pageKey;
    @Expose public int count;
    @Expose public List<Item> items = Collections.emptyList();

    /**
     * False for a null or empty list, or if any element is null or fails Item.isValid; e.g. three
     * items with one lacking linkURL give false.
     */
    public boolean isValid() {
        if (items == null || items.isEmpty()) {
            return false;
        }

        for (Item item : items) {
            if (item == null || !item.isValid()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "PublisherResponse{" +
                "count=" + count +
                ", pageKey='" + pageKey + '\'' +
                ", items=" + items +
                '}';
    }
}
