/*
 * Search list entry that carries no data; passes 8 to SearchListItem.
 */
package app.search

class SeparatorItem : SearchListItem(8)
