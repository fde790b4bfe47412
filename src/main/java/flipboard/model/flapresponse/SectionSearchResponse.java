package flipboard.model.flapresponse;

import java.util.List;

import flipboard.model.SearchResultItem;

/** One category of a streamed section search. */
public class SectionSearchResponse {
    public String category;
    public String categoryTitle;
    public String moreResult;
    public List<SearchResultItem> searchResultItems;
}
