/*
 * Search list entry that carries no data; passes 10 to SearchListItem.
 */
package app.search

class EmptyItem : SearchListItem(10)
