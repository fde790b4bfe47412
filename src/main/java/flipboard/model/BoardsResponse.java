package flipboard.model;

import java.util.Collections;
import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Boards the server returns for a board call, in its order. */
public class BoardsResponse extends FlipboardBaseResponse {
    public List<TocSection> results = Collections.emptyList();
}
