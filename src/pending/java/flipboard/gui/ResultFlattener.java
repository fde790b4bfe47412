/*
 * Turns a section search response into a stream of its result items for flatMap; the watcher field
 * is not used.
 */
package flipboard.gui;

import functions.Function;

import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.SectionSearchResponse;

import io.reactivex.rxjava3.core.Observable;

class ResultFlattener implements Function<SectionSearchResponse, Observable<SearchResultItem>> {
    final MentionTextWatcher watcher;

    ResultFlattener(MentionTextWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public Observable<SearchResultItem> apply(SectionSearchResponse sectionSearchResponse) {
        return Observable.fromIterable(sectionSearchResponse.searchResultItems);
    }
}
