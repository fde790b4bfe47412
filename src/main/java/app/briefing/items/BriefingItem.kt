/*
 * Root of all briefing list items; each subclass passes an integer view type.
 */
package app.briefing.items

sealed class BriefingItem(val itemViewType: Int)
