/*
 * Search list entry holding one title string; passes 7 upward.
 */
package app.search

class SuggestionItem(val title: String) : SearchListItem(7)
