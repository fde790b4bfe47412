/*
 * Search list entry holding a category and a title; passes 4 upward.
 */
package app.search

class CategoryItem(val category: String, val title: String ) : SearchListItem(4)
