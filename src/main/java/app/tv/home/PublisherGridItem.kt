/*
 * Row data holding the section links for one publisher grid row.
 */
package app.tv.home

import com.flipboard.data.models.ValidSectionLink

class PublisherGridItem(
        val sectionLinks: List<ValidSectionLink>
) : HomeItem(TvContentAdapter.ViewType.PUBLISHER_GRID_ROW)
