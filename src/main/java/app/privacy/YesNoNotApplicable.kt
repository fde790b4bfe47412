/*
 * Three-valued answer; NOT_APPLICABLE carries the string "na" as type.
 */
package app.privacy

enum class YesNoNotApplicable(val type: String) {
    YES("yes"),
    NO("no"),
    NOT_APPLICABLE("na")
}
