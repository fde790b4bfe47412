/*
 * Receives the merged mention results and shows them only if they were requested for the latest
 * query text. On error it prints the trace and closes the suggestion drop-down.
 */
package flipboard.gui;

import app.rx.LoggingDisposableSingleObserver;

import flipboard.model.SearchResultItem;

import java.util.List;

class SearchResultObserver extends LoggingDisposableSingleObserver<List<SearchResultItem>> {
    final MentionTextWatcher watcher;
    final CharSequence query;

    SearchResultObserver(MentionTextWatcher watcher, CharSequence query) {
        this.watcher = watcher;
        this.query = query;
    }

    @Override
    public void onSuccess(List<SearchResultItem> results) {
        // CharSequence equality: results from a query superseded by newer typing are dropped.
        if (query.equals(watcher.lastQuery)) {
            watcher.editText.setSearchResults(results);
        }
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        watcher.editText.dismissDropDown();
    }
}
