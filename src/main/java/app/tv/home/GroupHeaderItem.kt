/*
 * Header row data: a title and an optional link behind "view all".
 */
package app.tv.home

import com.flipboard.data.models.ValidSectionLink

class GroupHeaderItem (
        val title: String,
        val sectionLink: ValidSectionLink? = null
) : HomeItem(TvContentAdapter.ViewType.GROUP_HEADER)
