/*
 * Carries the section links for one grid row, tagged SECTION_GRID_ROW.
 */
package app.tv.home

import app.tv.home.TvContentAdapter.ViewType.SECTION_GRID_ROW
import com.flipboard.data.models.ValidSectionLink

internal class SectionGridRowItem(val sectionLinks: List<ValidSectionLink>) : HomeItem(SECTION_GRID_ROW)
