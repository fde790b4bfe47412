/*
 * Supplies the fixed three-item list used by the choice dialog tests.
 */
package settings

object ChoiceData {
    fun getChoices(): Array<String> {
        return CHOICES
    }

    private val CHOICES = arrayOf(
        "one", "two", "three",
    )
}
