/*
 * The two press phases scaleDownOnPress toggles to drive its scale animation.
 */
package app.ui.util

internal enum class PressState {
    Pressed, Idle
}
