/*
 * Marker item with view type 17; the builder adds it for the mute tip.
 */
package app.briefing.items

class MuteEduItem : BriefingItem(17)
