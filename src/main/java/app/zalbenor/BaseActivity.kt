package app.zalbenor

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * The base of the briefing screens: a screen may name its layout and the section it shows.
 */
abstract class BaseActivity : FlipboardActivity() {

    /** False: the screen opens and closes without the window animation. */
    var usesDefaultTransition = true

    open fun getLayoutName(): String = getScreenName()

    /** The section the screen shows; a screen of no section has none. */
    open fun getSection(): Section? = null

    /** The view given to setContentView, or null before it is set. */
    open fun getContentView(): View? =
        window.decorView.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

    /** Draws the screen behind the system bars when [enabled]. */
    fun setEdgeToEdge(enabled: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, !enabled)
    }

    override fun finish() {
        super.finish()
        if (!usesDefaultTransition) {
            overridePendingTransition(0, 0)
        }
    }

    /** True from the start of a swipe towards home until the content is back in place. */
    private var swipeInProgress = false

    /** The window background's color as last set by [animateBackgroundColor]. */
    private var windowBackgroundColor = Color.BLACK

    /** A swipe is announced once, at its start; the drags that follow within it are not. */
    fun shouldNotifySwipeStart(): Boolean = !swipeInProgress

    /** The screen's content started moving away towards home. */
    open fun onSwipeStarted(contentView: View?) {
        swipeInProgress = true
    }

    /** The content is back in place after a swipe that did not go home. */
    open fun onContentRestored() {
        swipeInProgress = false
    }

    /** Fades the window background from its current color to [toColor] over [duration] ms. */
    fun animateBackgroundColor(toColor: Int, duration: Long, listener: Animator.AnimatorListener?) {
        ValueAnimator.ofObject(ArgbEvaluator(), windowBackgroundColor, toColor).apply {
            this.duration = duration
            addUpdateListener {
                windowBackgroundColor = it.animatedValue as Int
                window.setBackgroundDrawable(ColorDrawable(windowBackgroundColor))
            }
            listener?.let { addListener(it) }
            start()
        }
    }
}
