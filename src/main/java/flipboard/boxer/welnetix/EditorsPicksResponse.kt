/*
 * Response holding a list of enabled strings, defaulting to empty.
 */
package flipboard.boxer.welnetix

import app.json.JsonObjectBase

class EditorsPicksResponse(val enabled: List<String> = listOf()) : JsonObjectBase()
