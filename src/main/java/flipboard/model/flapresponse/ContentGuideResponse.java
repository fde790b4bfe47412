package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.FeedSectionLink;

/** Sections related to a section, as its content guide lists them. */
public class ContentGuideResponse extends FlipboardBaseResponse {
    public List<FeedSectionLink> sections;
}
