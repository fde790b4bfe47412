/*
 * A ContentSource variant that carries no data, unlike KeywordSource.
 */
package ads

class DefaultItemVariant : ContentSource()
