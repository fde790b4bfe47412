package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** The storyboards (curated packages) the user made. */
public class ListStoryboardsResponse extends FlipboardBaseResponse {
    public List<FeedSectionLink> packages;

    public List<FeedSectionLink> getPackages() {
        return packages;
    }
}
