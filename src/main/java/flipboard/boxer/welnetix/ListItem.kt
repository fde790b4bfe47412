package flipboard.boxer.welnetix

import flipboard.model.TocSection

/**
 * viewType tells rows apart: 0 for a placeholder, 1 for a TocSection.
 */
private sealed class ListItem(val viewType: Int)

private class PlaceholderItem : ListItem(0)

private class TocSectionItem(val tocSection: TocSection) : ListItem(1)
