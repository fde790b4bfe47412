/*
 * Pairs a subtopic's id with its remoteid as a JsonObjectBase model.
 */
package flipboard.boxer.settings

import app.json.JsonObjectBase

class Subtopic(
    val id: String?,
    val remoteid: String?
) : JsonObjectBase()
