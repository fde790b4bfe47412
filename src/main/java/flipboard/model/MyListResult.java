package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** One page of the user's lists; pageKey asks for the next page. */
public class MyListResult extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
    public String pageKey;
}
