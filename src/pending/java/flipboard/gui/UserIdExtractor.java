/*
 * Gives the user id as the key for removing duplicate mention results.
 */
package flipboard.gui;

import functions.Function;

import flipboard.model.SearchResultItem;

class UserIdExtractor implements Function<SearchResultItem, String> {
    @Override
    public String apply(SearchResultItem searchResultItem) {
        return searchResultItem.userid;
    }
}
