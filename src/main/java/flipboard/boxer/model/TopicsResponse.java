/*
 * Wraps the list of subtopics; copy makes a new list holding the same Subtopic objects, and
 * isValid requires a non-empty list of valid subtopics.
 */
package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TopicsResponse {

    @Expose
    public List<Subtopic> topics = Collections.emptyList();

    public TopicsResponse copy() {
        TopicsResponse n = new TopicsResponse();
        n.topics = new ArrayList<>(topics);
        return n;
    }

    public boolean isValid() {
        if (topics == null || topics.isEmpty()) {
            return false;
        }
        for (Subtopic t : topics) {
            if (t == null || !t.isValid()) {
                return false;
            }
        }
        return true;
    }
}
