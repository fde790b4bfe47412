package com.flipboard.networking.flap.data

import com.flipboard.networking.flap.response.Item
import kotlinx.serialization.Serializable

/** Social activity (comments, likes, flips) for the items asked for, one entry per item. */
@Serializable
class CommentaryResult(val items: List<CommentaryResultItem>? = null) : FlapResult()

/** The activity of one item: [id] is the item's social id, [items] its comments, likes or flips. */
@Serializable
class CommentaryResultItem(
    val id: String? = null,
    val items: List<Item?>? = null,
)

/** The reply to posting a comment: [result] is the comment as the server stored it. */
@Serializable
class CommentPostResult(val result: Item? = null) : FlapResult()
