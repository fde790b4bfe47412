/*
 * Shows a first-run intro screen with a pulsing get-started button and linked terms text. It
 * leaves for the launch screen either on a tap of that button or on an upward fling anywhere. The
 * two scale animators are built in onCreate, started or resumed in onResume unless tracing is
 * enabled, and paused in onPause. continueToApp records the tap, launches, logs a usage event and
 * finishes.
 */
package flipboard.boxer.gui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import app.onboarding.FirstLaunchManager
import app.zalbenor.SwipeToHomeActivity
import app.util2.StringFormatter
import app.util2.getColorCompat
import flipboard.boxer.BoxerApplication
import flipboard.briefings.app.R
import flipboard.gui.bindView
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

class IntroActivity : SwipeToHomeActivity() {
    private lateinit var scaleXAnimator: ObjectAnimator
    private lateinit var scaleYAnimator: ObjectAnimator
    var minVelocityX: Int = 0
        private set
    private var paused: Boolean = false

    private val getStartedButton: View by bindView(R.id.intro_get_started_button)
    private val terms: TextView by bindView(R.id.intro_terms)

    /**
     * Built on the first dispatched touch rather than when the activity is constructed.
     */
    private val gestureDetectorLazy = lazy { GestureDetector(this, SwipeListener()) }

    override fun getScreenName(): String {
        return "briefing_intro"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSwipeEnabled(true)
        minVelocityX = resources.getDimensionPixelSize(R.dimen.min_velocity_x_for_launching_home)
        setContentView(R.layout.intro_screen)

        getStartedButton.setOnClickListener { continueToApp() }

        terms.apply {
            text = Html.fromHtml(StringFormatter.formatLinks(
                    resources.getString(R.string.intro_screen_terms),
                    "https://about.example/terms/",
                    "https://about.example/privacy/"))
            setLinkTextColor(getColorCompat(this@IntroActivity, R.color.intro_screen_fine_print))
            movementMethod = LinkMovementMethod.getInstance()
        }

        // Each animator scales the button down to 90% and back over 1800 ms, and X and Y run
        // together for an even pulse.
        scaleXAnimator = ObjectAnimator.ofFloat(getStartedButton, "scaleX", 1f, 0.9f, 1f).setDuration(1800)
        scaleYAnimator = ObjectAnimator.ofFloat(getStartedButton, "scaleY", 1f, 0.9f, 1f).setDuration(1800)
    }

    override fun onPause() {
        paused = true
        super.onPause()

        scaleXAnimator.pause()
        scaleYAnimator.pause()
    }

    override fun onResume() {
        super.onResume()
        if (!FlipboardManager.tracingEnabled) {
            // After a pause the animators continue from where they stopped. Only when they are not
            // paused are they started afresh with the repeat and delay settings.
            if (scaleXAnimator.isPaused) {
                scaleXAnimator.resume()
                scaleYAnimator.resume()
            } else {
                startAnimations()
            }
            paused = false
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val gestureDetector = gestureDetectorLazy.value
        // When the detector reports the event handled, such as a fling that calls continueToApp,
        // the event is not passed on to the views.
        return gestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event)
    }

    private fun startAnimations() {
        startPulse(scaleXAnimator)
        startPulse(scaleYAnimator)
    }

    private fun startPulse(animator: ObjectAnimator) {
        // Repeats forever with linear timing, and the 1200 ms delay comes before the first cycle
        // only.
        animator.repeatCount = ValueAnimator.INFINITE
        animator.startDelay = 1200
        animator.interpolator = LinearInterpolator()
        animator.start()
    }

    fun continueToApp() {
        BoxerApplication.instance.preferences.edit().putBoolean("has_tapped_get_started", true).apply()
        FirstLaunchManager.updatePrivacyPolicyLastSeen()
        LaunchActivity.launch(this, null, "continue")
        overridePendingTransition(R.anim.enter_from_bottom_partly, R.anim.exit_to_top)

        // Track entering the app when the intro is dismissed
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "briefing_splash")
                .submit()
        finish()
    }

    inner class SwipeListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(event1: MotionEvent?,
                             event2: MotionEvent, velocityX: Float,
                             velocityY: Float): Boolean {
            // Measures upward travel in pixels against minVelocityX. A fling from rawY 900 to 600
            // travels 300, so with a threshold of 200 it continues. A downward fling gives a
            // negative value and never does.
            if (event1 != null && event1.rawY - event2.rawY > minVelocityX) {
                continueToApp()
                return true
            }
            return false
        }
    }

    companion object
}
