/*
 * Briefing list entry with no data, marked with view type 13.
 */
package app.briefing.items

class DividerItem : BriefingItem(13)
