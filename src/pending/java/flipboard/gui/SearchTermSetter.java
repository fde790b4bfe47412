/*
 * Stamps each streamed result with the mention query, for example "@bob", which FLMentionEditText
 * later uses to find the token in the text.
 */
package flipboard.gui;

import functions.Consumer;

import flipboard.model.SearchResultItem;

class SearchTermSetter implements Consumer<SearchResultItem> {
    final String searchTerm;

    SearchTermSetter(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    @Override
    public void accept(SearchResultItem searchResultItem) {
        searchResultItem.searchTerm = searchTerm;
    }
}
