package flipboard.jira.model

import com.google.gson.annotations.SerializedName
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection

/** The section a report was filed from, as attached to the issue: its entry, sidebar and items. */
class SelectedSection(
    @SerializedName("toc_data") val tocSection: TocSection,
    val sidebar: List<SidebarGroup>?,
    val items: List<FeedItem>?,
)
