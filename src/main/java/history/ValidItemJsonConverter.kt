/*
 * Room type converter pair that stores only a ValidItem's FeedItem as JSON and rebuilds the
 * ValidItem on read.
 */
package history

import app.json.JsonHelper
import app.json.toJson
import androidx.room.TypeConverter
import com.google.gson.JsonParseException
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import items.ValidItem

/**
 * Converts a [ValidItem] of a [FeedItem] to and from a JSON string.
 */
class ValidItemJsonConverter {

    @TypeConverter
    fun toJson(validItem: ValidItem<FeedItem>): String =
        validItem.item.toJson() ?: throw JsonParseException("Failed to convert valid item to JSON string")

    /**
     * Nothing but the FeedItem is stored, so the wrapper is rebuilt with toValidItem(false), and
     * an unparseable row throws.
     */
    @TypeConverter
    fun fromJson(validItemStr: String): ValidItem<FeedItem> =
        JsonHelper.fromJson(validItemStr, FeedItem::class.java)
            ?.toValidItem(false)
            ?: throw JsonParseException("Failed to parse valid item from database")

}
