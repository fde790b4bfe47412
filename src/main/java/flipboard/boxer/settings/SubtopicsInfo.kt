/*
 * Groups Subtopic entries under one id, with an empty list by default.
 */
package flipboard.boxer.settings

import app.json.JsonObjectBase

class SubtopicsInfo(
    val id: String?,
    val subtopics: List<Subtopic> = emptyList()
) : JsonObjectBase()
