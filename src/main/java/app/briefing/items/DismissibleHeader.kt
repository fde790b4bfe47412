/*
 * Briefing item with a title, optional dismiss callback and view type 0.
 */
package app.briefing.items

class DismissibleHeader(val title: String,
                        val onDismiss: (() -> Unit)?
) : BriefingItem(0)
