package app.config

import kotlinx.serialization.json.JsonElement

/** Converts a map of [JsonElement] into a map of [Any]. */
fun Map<String, JsonElement>?.toObjectMap(): Map<String, Any> = mutableMapOf<String, Any>().apply {
    // A null receiver yields an empty map; values stay JsonElement instances and are not unwrapped
    // to primitives.
    this@toObjectMap?.forEach { entry -> put(entry.key, entry.value) }
}
