/*
 * Search list entry that carries no data; passes 6 to SearchListItem.
 */
package app.search

class LoadingItem : SearchListItem(6)
