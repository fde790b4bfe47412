package com.flipboard.networking.flap.response

import com.flipboard.data.models.BoardFilter
import com.flipboard.data.models.BoardFilterQuery
import com.flipboard.data.models.FilterOperation
import kotlinx.serialization.Serializable

/** A board's filter in a board reply, e.g. {"operation":"AND","filters":[{"operation":"NONE","values":[...]}]}. */
@Serializable
data class BoardFilterResponse(
    val operation: String? = null,
    val filters: List<BoardFilterQueryResponse>? = null,
) {
    /** An operation name the app does not know becomes a null operation. */
    fun buildBoardFilter(): BoardFilter =
        BoardFilter(operation.toFilterOperation(), filters?.map { BoardFilterQuery(it.operation.toFilterOperation(), it.values) })
}

@Serializable
data class BoardFilterQueryResponse(
    val operation: String? = null,
    val values: List<String>? = null,
)

private fun String?.toFilterOperation(): FilterOperation? = FilterOperation.entries.find { it.name == this }
