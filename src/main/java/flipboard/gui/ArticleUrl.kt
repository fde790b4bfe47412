/*
 * Wraps one URL string in a named type and adds no behaviour.
 */
package flipboard.gui

class ArticleUrl(val url: String)
