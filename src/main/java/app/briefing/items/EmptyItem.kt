/*
 * Briefing list entry with no data, marked with view type 1.
 */
package app.briefing.items

class EmptyItem : BriefingItem(1)
