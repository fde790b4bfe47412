package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import ads.IntentFactory
import ads.PerfTracer
import app.experiments.FeatureFlags
import app.notify.FcmRegistrar.fetchFcmToken
import app.util2.StringFormatter.format
import app.util2.nullIfBlank
import flipboard.core.R
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager

class AboutActivity : FlipboardActivity() {
    /**
     * Start point of the current gesture in pixels, set on ACTION_DOWN and compared against on
     * ACTION_UP.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Gestures in the hidden sequence so far; reset to 0 on every ACTION_UP except the ones that
     * complete step one or step two.
     */
    private var tapCount = 0

    /**
     * Returning true consumes the long press; sender is the logo itself.
     */
    private fun onLogoLongClick(sender: View, view: View): Boolean {
        PartnerAdsPreferenceActivity.start(sender.context)
        return true
    }

    private fun onTermsOfUseClick(sender: View) {
        IntentFactory.openWebPage(this, getString(R.string.about_screen_terms_of_use),
                        ConfigSettingsLoader.getConfig().termsOfUseURLString, "about")
    }

    private fun onPrivacyPolicyClick(sender: View) {
        IntentFactory.openWebPage(this, getString(R.string.about_screen_privacy_policy),
                        ConfigSettingsLoader.getConfig().privacyPolicyURLString, "about")
    }

    private fun onLicensesClick(sender: View) {
        IntentFactory.openLicenses(this, "about")
    }

    /**
     * Trace: gesture 1 ends less than 50 px sideways and more than 400 px below its start, so
     * tapCount stays 1 and the event is passed on. Gesture 2 (tapCount 2) ends less than 50 px
     * vertically and more than 100 px to the right, and the count is kept. Gesture 3 repeats that
     * swipe, opens the tracer and resets. While tapCount is above 1, each event is consumed here
     * and the views never see it.
     */
    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        when (me.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // Count touch-down events and remember where the gesture started.
                tapCount++
                downX = me.x
                downY = me.y
            }
            MotionEvent.ACTION_UP -> {
                if (tapCount == 1 && Math.abs(me.x - downX) < 50 && me.y > downY + 400) {
                    return super.dispatchTouchEvent(me)
                } else if (tapCount == 2 && Math.abs(me.y - downY) < 50 && me.x > downX + 100) {
                    return true
                } else if (tapCount == 3 && Math.abs(me.y - downY) < 50 && me.x > downX + 100) {
                    PerfTracer.openPerfTracer(this, "https://links.example/about-android", null)
                }
                // A second or later gesture that fails its step is still swallowed, and the
                // sequence starts over.
                if (tapCount > 1) {
                    tapCount = 0
                    return true
                }
                tapCount = 0
            }
        }
        return tapCount > 1 || super.dispatchTouchEvent(me)
    }

    override fun getScreenName(): String = "about"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity is already finishing after super.onCreate, the screen is not built.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.about_screen)
        val versionView = requireViewById<TextView>(R.id.about_flipboard_version)
        val copyrightView = requireViewById<TextView>(R.id.about_flipboard_copyright)
        val buildDateView = requireViewById<TextView>(R.id.about_build_date)
        val udidView = requireViewById<TextView>(R.id.about_udid)
        val firebaseTokenView = requireViewById<TextView>(R.id.about_fcm_token)
        val sakUserIdView = requireViewById<TextView>(R.id.about_userid)
        val onboardingTrackerStateView = requireViewById<TextView>(R.id.about_onboarding_tracker_state)
        val flipboardLogo = requireViewById<View>(R.id.about_flipboard_logo)

        if (FeatureFlags.isEnableAdsPartnerSettings()) {
            flipboardLogo.setOnLongClickListener { sender: View ->
                onLogoLongClick(flipboardLogo, sender)
            }
        }

        versionView.text = format("%s %s", getString(R.string.flipboard_app_title), FlipboardManager.instance.versionName)
        copyrightView.text = format("%s", getString(R.string.about_screen_copyright))
        // Puts the build number before a fixed suffix, e.g. 1234 becomes "1234, store".
        buildDateView.text = String.format("%s, %s", FlipboardManager.instance.buildNumber, "store")
        udidView.text = FlipboardManager.instance.udid?.let {
            nullIfBlank(it)
        }
        fetchFcmToken {
            // The token itself is not displayed.
            firebaseTokenView.visibility = View.GONE
        }
        val sakUserId = FlipboardManager.instance.currentUser.uid
        sakUserIdView.visibility = View.GONE

        onboardingTrackerStateView.visibility = View.GONE

        requireViewById<View>(R.id.about_terms_of_use).setOnClickListener { view: View ->
            onTermsOfUseClick(view)
        }
        requireViewById<View>(R.id.about_privacy_policy).setOnClickListener { view: View ->
            onPrivacyPolicyClick(view)
        }
        requireViewById<View>(R.id.about_licenses).setOnClickListener { view: View ->
            onLicensesClick(view)
        }
    }
}
