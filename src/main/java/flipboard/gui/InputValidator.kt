/*
 * Pairs a fixed error message with a predicate that decides whether an input string is valid.
 */
package flipboard.gui

class InputValidator(private val errorMessage: String, private val validatorCheck: ((String) -> Boolean)) {
    fun getErrorMessage(): String {
        return errorMessage;
    }

    fun isValid(input: String) = validatorCheck(input)
}
