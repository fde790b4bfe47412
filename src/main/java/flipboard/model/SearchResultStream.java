package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Search results fetched in one piece, by category. */
public class SearchResultStream extends FlipboardBaseResponse {
    public List<SearchResultCategory> stream;
}
