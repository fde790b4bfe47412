/*
 * Copies the given topic IDs into its own list and sets onlyUseForWelnetix to true on
 * construction.
 */
package flipboard.boxer.model;

import java.util.ArrayList;
import java.util.List;

public class Topics {
    public boolean onlyUseForWelnetix;
    public ArrayList<String> topicIds;

    public Topics(List<String> topicIds) {
        this.topicIds = new ArrayList<>(topicIds);
        onlyUseForWelnetix = true;
    }
}
