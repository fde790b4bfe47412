package flipboard.gui

/**
 * A view that shows a line of text ([FLTextView], [FLSearchEditText]), so holders can keep it by
 * this type and set its text.
 */
interface Trace {
    fun setText(text: CharSequence?)
}
