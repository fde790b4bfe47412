/*
 * Sealed list rows: placeholders use view type 0, TocSection rows 1.
 */
package flipboard.boxer.welnetix

import flipboard.model.TocSection

internal sealed class ListItem(val viewType: Int)

internal class PlaceholderItem : ListItem(0)

internal class TocSectionItem(val tocSection: TocSection) : ListItem(1)
