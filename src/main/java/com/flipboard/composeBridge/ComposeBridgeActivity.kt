/*
 * Hosts one of several Compose screens in a single activity, chosen by a presenter type carried in
 * the launching intent. createIntent stores the enum ordinal as an int extra, and onCreate reads
 * it back and builds the matching presenter from the same intent. It then registers the
 * presenter's lifecycle observer, plays its entry transition and sets its composable as content.
 * If the factory returns null the activity finishes at once. finish plays the exit transition, and
 * onDestroy removes the observer.
 */
package com.flipboard.composeBridge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.activity.compose.setContent
import com.flipboard.commentary.CommentaryPresenter
import com.flipboard.customFeed.CustomFeedPresenter
import com.flipboard.customFeed.CustomFeedTuningPresenter
import com.flipboard.flip.ItemFlipPresenter
import flipboard.activities.FlipboardActivity
import gallenex.ui.GalleNexPresenter
import flipboard.service.FlipboardManager
import javax.inject.Inject
import util.applyEdgeToEdge

open class ComposeBridgeActivity : FlipboardActivity() {
    companion object {
        fun createIntent(context: Context, presenterType: PresenterType): Intent {
            return Intent(context, ComposeBridgeActivity::class.java).apply {
                writePresenterType(value = presenterType)
            }
        }

        /**
         * A missing extra reads as -1 and an unknown ordinal gives null from getOrNull, so
         * requireNotNull throws IllegalArgumentException instead of picking a default. Because
         * ordinals are stored, the extra depends on enum declaration order: Commentary is 0.
         */
        private fun Intent.readPresenterType(): PresenterType = requireNotNull(PresenterType.entries.getOrNull(getIntExtra("extra_presenter_type", -1)))

        private fun Intent.writePresenterType(value: PresenterType) = putExtra("extra_presenter_type", value.ordinal)
    }

    /**
     * Open so a subclass can derive the type some other way than the extra.
     */
    protected open fun parsePresenterType(intent: Intent): PresenterType = intent.readPresenterType()

    @Inject
    lateinit var flipboardManager: FlipboardManager

    /**
     * ItemFlip gives "compose_bridge_itemflip"; presenterType must already be set by onCreate, or
     * the lateinit read throws.
     */
    override fun getScreenName(): String = "compose_bridge_${presenterType.name.lowercase()}"

    override fun finish() {
        super.finish()
        // Runs after super.finish so the override applies to the closing transition; when onCreate
        // finishes early, presenter is still null and no exit animation is played.
        presenter?.animateOut(this, flipboardManager.isTablet)
    }

    private var presenter: Presenter? = null
    private lateinit var presenterType: PresenterType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // What the app's injection gives this field, while no dependency-injection component runs.
        if (!::flipboardManager.isInitialized) flipboardManager = FlipboardManager.instance
        val type = parsePresenterType(intent)
        // Assigned before any presenter is built, so the screen name is available even when
        // onCreate finishes early.
        presenterType = type
        val pres: Presenter? = when (type) {
            PresenterType.ItemFlip -> ItemFlipPresenter.createFromIntent(this, intent)

            PresenterType.Commentary -> CommentaryPresenter.create(this, intent)

            PresenterType.MagazineCreateOrEdit -> GalleNexPresenter.create(this, intent)

            PresenterType.CustomFeeds -> CustomFeedPresenter.fromIntent(this, intent)

            PresenterType.CustomFeedsTuning -> CustomFeedTuningPresenter.fromIntent(this, intent)
        }
        if (pres == null) {
            finish()
            return
        }
        presenter = pres
        // Registered before content is set; onDestroy removes the same observer through presenter.
        pres.lifecycleObserver?.let { lifecycle.addObserver(it) }
        pres.animateIn(this, flipboardManager.isTablet)
        setContent {
            pres.renderContent()
        }
        // Only presenters that report a content view get edge-to-edge applied to the window's root
        // content view.
        if (pres.hasContentView) {
            applyEdgeToEdge(ActivityCompat.requireViewById(this, android.R.id.content))
        }
    }

    override fun onDestroy() {
        presenter?.lifecycleObserver?.let { lifecycle.removeObserver(it) }
        super.onDestroy()
    }
}
