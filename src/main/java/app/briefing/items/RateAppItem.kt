/*
 * Marker item with view type 9, added when the builder's rating-prompt conditions hold.
 */
package app.briefing.items

class RateAppItem : BriefingItem(9)
