package flipboard.model.flapresponse;

import java.util.Collections;
import java.util.List;

import flipboard.model.FeedSectionLink;

/** Sections related to a section, as its content guide lists them. */
public class ContentGuideResponse extends FlipboardBaseResponse {
    public List<FeedSectionLink> sections;
    /** The related sections in titled groups, in the order to show them. */
    public List<Group> groups = Collections.emptyList();

    /** One titled group of the content guide. */
    public static class Group {
        public String title;
        public List<FeedSectionLink> sections = Collections.emptyList();
    }
}
