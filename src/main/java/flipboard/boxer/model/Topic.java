package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

/**
 * A briefing topic: its id, display name and the id of the section that holds its stories.
 */
public class Topic {
    @Expose
    public String id;
    @Expose
    public String name;
    @Expose
    public String remoteId;

    /** A topic can be shown when it has an id and a name. */
    public boolean isValid() {
        return id != null && name != null;
    }

    /** A new Topic with the same fields. */
    public Topic copy() {
        Topic t = new Topic();
        t.id = id;
        t.name = name;
        t.remoteId = remoteId;
        return t;
    }
}
