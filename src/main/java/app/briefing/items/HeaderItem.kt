/*
 * Carries a header title as a ListItem2 with type 0.
 */
package app.briefing.items

class HeaderItem(val title: String) : ListItem2(0)
