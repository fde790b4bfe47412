/*
 * A ContentSource that carries one keyword string, exposed as keyword.
 */
package ads

class KeywordSource(val keyword: String) : ContentSource()
