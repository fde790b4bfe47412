package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Briefing {

    @Expose
    public Topic topic;

    @Expose
    public List<Item> items = Collections.emptyList();

    /**
     * The item list is new, but it holds the same Item objects. The topic is copied through
     * Topic.copy.
     */
    public Briefing copy() {
        Briefing n = new Briefing();
        n.items = new ArrayList<>(items);
        n.topic = topic != null ? topic.copy() : null;
        return n;
    }

    /**
     * Valid needs a topic and at least one item, and every item must be non-null and valid.
     */
    public boolean isValid() {
        if (items == null || items.isEmpty() || topic == null) {
            return false;
        }
        for (Item i : items) {
            if (i == null || !i.isValid()) {
                return false;
            }
        }
        return true;
    }
}
