/*
 * Base class whose toString renders the object as JSON through JsonHelper.
 */
package app.json

open class JsonObjectBase {
    override fun toString(): String = JsonHelper.toJson(this)
}
