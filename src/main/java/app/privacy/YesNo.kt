/*
 * Two-valued answer; each constant carries its lowercase string as type.
 */
package app.privacy

enum class YesNo(val type: String) {
    YES("yes"),
    NO("no")

}
