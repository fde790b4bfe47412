package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/** One page of sections (e.g. of an account); pageKey asks for the next page. */
public class SectionListResult extends FlipboardBaseResponse {
    public List<SectionListItem> items;
    public String pageKey;

    /** The rows as the drawer lists them; null when the page has none. */
    public List<ContentDrawerListItem> getItems() {
        return items == null ? null : new java.util.ArrayList<ContentDrawerListItem>(items);
    }
}
