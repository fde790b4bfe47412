/*
 * A search field that sends a section search each time its trimmed text changes to a new non-empty
 * value, and reports results, errors or a cleared query to one observer. onTextChanged builds and
 * enqueues the request with a callback that every constructor creates. The callback drops results
 * whose query no longer matches the field's trimmed text, so late answers for older text are
 * discarded. lastQuery holds the previous trimmed text so that repeats are skipped.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.model.SearchResultCategory;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.SocialService;
import com.flipboard.util.Log;

import java.util.List;

/**
 * Search input that queries for sections as the text changes.
 */
public class SectionSearchBar extends FLSearchEditText {

    public static final Log LOG = Log.getLog("flsearchview");
    SearchResultObserver resultObserver;
    /**
     * The currently used query type.
     */
    private String queryType = "topic";
    private Flap.SearchCallback searchCallback;
    /**
     * Starts empty, so the first non-empty text always differs from it and triggers a request.
     */
    private String lastQuery = "";

    public SectionSearchBar(Context context) {
        super(context);
        createCallback();
    }

    public SectionSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        createCallback();
    }

    public SectionSearchBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        createCallback();
    }

    /**
     * Must run in each constructor, because onTextChanged hands searchCallback to every request.
     */
    private void createCallback() {
        searchCallback = new Flap.SearchCallback() {

            @Override
            public final void onCategoryResults(String query, List<SearchResultCategory> resultCategories) {
                // Ignore results for a query that is no longer in the field
                if (resultObserver != null && query.equals(getText().toString().trim())) {
                    resultObserver.onSearchResults(resultCategories, query);
                }
            }

            @Override
            public final void onError(Throwable exception) {
                LOG.warning("search error: %s", exception);
                if (resultObserver != null) {
                    resultObserver.onSearchError(exception);
                }
            }

        };
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);

        // Skipped when the view is shown in an editor preview.
        if (!isInEditMode()) {
            String query = getText().toString().trim();

            if (query.length() > 0) {
                if (!lastQuery.equals(query) && (query != null && query.trim().length() > 0)) {
                    Flap flap = FlipboardManager.getInstance().getFlap();
                    SocialService user = FlipboardManager.getInstance().getUser();
                    // Every request uses the MORE search type, and queryType (default topic) goes
                    // into seeMore unless it was set to null.
                    Flap.SearchType searchType = Flap.SearchType.MORE;

                    Flap.SearchCallback callback = searchCallback;

                    Flap.SearchRequest request = flap.new SearchRequest(user);
                    request.query = query;
                    request.type = searchType;
                    request.callback = callback;
                    if (queryType != null) {
                        request.seeMore = queryType;
                    }
                    request.timestamp = System.currentTimeMillis();
                    request.enqueue();
                }
            } else if (resultObserver != null) {
                // Reached only when the trimmed text is empty, for example all spaces. The
                // observer is told on every such change, even when the field was already empty.
                resultObserver.onQueryCleared();
            }

            // Also updated for empty text, so clearing and retyping the same query sends it again:
            // news, then empty, then news issues two requests.
            lastQuery = query;
        }
    }

    /**
     * Sets the type of query to execute.
     */
    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public void setSearchResultObserver(SearchResultObserver resultObserver) {
        this.resultObserver = resultObserver;
    }

    public interface SearchResultObserver {
        /**
         * Called when the query was cleared.
         */
        void onQueryCleared();

        /**
         * Called when searching caused an error.
         * @param e The throwable.
         */
        void onSearchError(Throwable e);

        /**
         * Called whenever search results have arrived.
         * @param categories A list of {@link SearchResultCategory}
         */
        void onSearchResults(List<SearchResultCategory> categories, String query);
    }
}
