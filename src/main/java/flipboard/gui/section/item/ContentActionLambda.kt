/*
 * Function object that opens the social bar's content menu when called.
 */
package flipboard.gui.section.item

internal class ContentActionLambda(private val socialBar: ItemSocialBar) : () -> Unit {
    override fun invoke() {
        socialBar.openContentMenu()
    }
}
