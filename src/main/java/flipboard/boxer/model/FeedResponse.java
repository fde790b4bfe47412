/*
 * Holds the list of briefings and an end card, with a copy that duplicates each briefing through
 * Briefing.copy but shares the same EndCard object.
 */
package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FeedResponse {

    @Expose
    public List<Briefing> feed = Collections.emptyList();

    @Expose
    public EndCard endcard;

    public FeedResponse copy() {
        FeedResponse n = new FeedResponse();
        n.feed = new ArrayList<>(feed.size());
        for (Briefing b : feed) {
            n.feed.add(b.copy());
        }
        n.endcard = endcard;
        return n;
    }

    /**
     * Check for null elements.
     */
    public boolean isValid() {
        // An empty feed counts as invalid, as does any null or invalid briefing.
        if (feed == null || feed.isEmpty()) {
            return false;
        }
        for (Briefing b : feed) {
            if (b == null || !b.isValid()) {
                return false;
            }
        }
        return true;
    }
}
