/*
 * Names a group of topics by id, with a copy whose list is new but holds the same Topic objects.
 */
package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Subtopic {

    @Expose
    public String name;

    @Expose
    public String id;

    @Expose
    public List<Topic> subtopics = Collections.emptyList();

    public Subtopic copy() {
        Subtopic n = new Subtopic();
        n.name = name;
        n.id = id;
        n.subtopics = new ArrayList<>(subtopics);
        return n;
    }

    public boolean isValid() {
        // A subtopic with no topics, or with any null or invalid topic, is invalid.
        if (subtopics == null || subtopics.isEmpty()) {
            return false;
        }
        for (Topic t : subtopics) {
            if (t == null || !t.isValid()) {
                return false;
            }
        }
        return true;
    }
}
