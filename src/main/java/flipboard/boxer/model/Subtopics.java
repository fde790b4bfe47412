/*
 * Holds subtopic selections as a list of maps to TopicState, starting empty with no locale set.
 */
package flipboard.boxer.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Subtopics {
    public List<Map<String, TopicState>> subtopicIds;
    public String currentLocale;

    public Subtopics() {
        this.subtopicIds = new ArrayList<>();
        this.currentLocale = null;
    }
}
