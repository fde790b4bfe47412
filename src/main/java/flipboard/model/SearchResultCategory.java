package flipboard.model;

import java.util.List;

/** The results of one kind (topics, magazines, ...) with the category's title. */
public class SearchResultCategory {
    public String category;
    public String categoryTitle;
    /** The "see more" key when the server holds more results of this category. */
    public String moreResult;
    public List<SearchResultItem> searchResultItems;
}
