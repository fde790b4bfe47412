/*
 * Search list entry with a title and a separator flag; passes 5 upward.
 */
package app.search

class SectionHeaderItem(val title: String, val showSeparator: Boolean) : SearchListItem(5)
