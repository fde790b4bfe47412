package com.flipboard.customTabs

import kotlinx.serialization.Serializable

/**
 * The section, item and navigation origin of the item shown in a custom tab, kept while the tab is
 * open (see app.customtabs.CustomTabsDataStore).
 */
@Serializable
data class CustomTabsData(
    val sectionId: String,
    val itemId: String,
    val navFrom: String,
    val positionInRoundUpCarousel: Int,
    val isItemPromoted: Boolean,
)
