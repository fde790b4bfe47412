/*
 * Compose helpers: a scroll-direction signal derived from ScrollState, a lifecycle-gated Flow
 * wrapper, and a modifier that shrinks an element while it is pressed. isScrollingUp keeps the
 * previous offset and maximum in remembered state and updates them inside its derived state, so
 * each evaluation compares against the last observed values. scaleDownOnPress drives an animated
 * scale from a PressState that its pointer handler toggles.
 */
package app.ui.util

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import kotlinx.coroutines.flow.Flow

@Composable
fun ScrollState.isScrollingUp(): Boolean {
    val previousValue = remember(this) { mutableStateOf(value) }
    val previousMax = remember(this) { mutableStateOf(maxValue) }
    val isScrolling = remember(this) {
        derivedStateOf {
            val scrollingUp = if (previousValue.readIntState() != value) {
                previousValue.readIntState() > value
            } else {
                // When the offset is unchanged, e.g. the content was resized, it counts as
                // scrolling up unless the maximum grew, so equal maxima at rest report true.
                previousMax.readScrollIntState() >= maxValue
            }

            // Writing back inside the derivation makes the next evaluation compare against this
            // one.
            previousValue.writeIntState(value)
            previousMax.writeScrollIntState(maxValue)

            scrollingUp
        }
    }
    return isScrolling.value

}

private fun MutableState<Int>.readIntState(): Int = value

private fun MutableState<Int>.writeIntState(intValue: Int) {
    value = intValue
}

private fun MutableState<Int>.readScrollIntState(): Int = value


private fun MutableState<Int>.writeScrollIntState(intValue: Int) {
    value = intValue
}
@Composable
fun <T> rememberFlow(
    flow: Flow<T>,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current
): Flow<T> =
    remember(flow, lifecycleOwner) {
        // Emissions pause below STARTED; remembering on flow and owner keeps the same wrapper
        // across recompositions.
        flow.flowWithLifecycle(lifecycleOwner.lifecycle, Lifecycle.State.STARTED)
    }


fun Modifier.scaleDownOnPress(targetScaleX: Float = .95f) = composed {
    var pressState by remember { mutableStateOf(PressState.Idle) }
    val scaleDown by animateFloatAsState(
        if (pressState == PressState.Pressed) targetScaleX else 1f,
        label = "button animation"
    )
    graphicsLayer {
        scaleX = scaleDown
        scaleY = scaleDown
    }.pointerInput(pressState) {
        // Restarted on every state change: waits for a press while idle, for its release while pressed.
        awaitPointerEventScope {
            if (pressState != PressState.Pressed) {
                // requireUnconsumed = false lets the press register even when a child already
                // consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                pressState = PressState.Pressed
            } else {
                waitForUpOrCancellation()
                pressState = PressState.Idle
            }
        }
    }
}
