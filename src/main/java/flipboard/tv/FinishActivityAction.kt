package flipboard.tv

/**
 * A [Function0] which finishes the given activity.
 */
internal class FinishActivityAction(private val activity: FlipboardTvTocActivity) : () -> Unit {
    /**
     * Lets the TOC view close its hosting activity.
     */
    override fun invoke() {
        activity.finish()
    }
}
