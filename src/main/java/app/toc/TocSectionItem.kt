/*
 * Wraps one TocSection as an entry for the tile grid adapter.
 */
package app.toc

import flipboard.model.TocSection

class TocSectionItem(val section: TocSection)
