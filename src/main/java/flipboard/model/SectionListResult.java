package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** One page of sections (e.g. of an account); pageKey asks for the next page. */
public class SectionListResult extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
    public String pageKey;

    public List<FeedSectionLink> getItems() {
        return items;
    }
}
