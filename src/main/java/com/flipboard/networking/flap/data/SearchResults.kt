package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/** A section search answered in categories (topics, magazines, profiles, feeds...). */
@Serializable
class SearchCategoriesResult(val categories: List<SearchResultCategory>? = null) : FlapResult()

@Serializable
class SearchResultCategory(
    val category: String? = null,
    val searchResultItems: List<SearchItemResult>? = null,
)

/** A section search answered as one flat list. */
@Serializable
class SearchItemsResult(val searchResultItems: List<SearchItemResult>? = null) : FlapResult()

/** One section found by a search; [type] is "topic", "magazine", "profile", "rss", "feed"... */
@Serializable
class SearchItemResult(
    val id: String? = null,
    val remoteId: String? = null,
    val type: String? = null,
    val title: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    val url: String? = null,
    val username: String? = null,
    val handle: String? = null,
    val magazineHandle: String? = null,
    val author: String? = null,
)

/** Topics the server recommends as filters for a board made of the given sections. */
@Serializable
class RecommendedFiltersResult(val items: List<RecommendedFilterItem>? = null) : FlapResult()

/** [key] is the topic's remote id. */
@Serializable
class RecommendedFilterItem(
    val key: String? = null,
    val title: String? = null,
)
