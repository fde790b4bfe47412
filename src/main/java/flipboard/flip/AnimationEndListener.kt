/*
 * Once the last page animation of a multi-page flip ends, it detaches itself and, inside a locked
 * adapter update, lets FlipView unload pages outside its offscreen window.
 */
package flipboard.flip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

internal class AnimationEndListener(
        private val animator: ObjectAnimator,
        private val view: FlipView) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        animator.removeListener(this)

        view.flipAdapter?.run {
            synchronized(view) {
                startUpdate(view)
                view.destroyUnusedItems()
                finishUpdate(view)
            }
        }
    }
}
