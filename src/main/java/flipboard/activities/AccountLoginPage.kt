/*
 * Lists three account login pages, each pairing an index with a usage name.
 */
package flipboard.activities

enum class AccountLoginPage(val index: Int, val usageName: String) {
    BUTTONS(0, "connect"),
    EMAIL_INPUT(1, "enter_credential"),
    DETAILS_INPUT(2, "create_profile")
}
