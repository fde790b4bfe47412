package app.config

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

fun JSONObject.toJsonObject(): JsonObject {
    // Round-trips through JSON text, so the cost grows with the size of the object.
    return Json.parseToJsonElement(this.toString()).jsonObject
}

/** The JSON reader and writer of the app's own models: replies may carry fields the models lack. */
val appJson: Json = Json {
    ignoreUnknownKeys = true
}
