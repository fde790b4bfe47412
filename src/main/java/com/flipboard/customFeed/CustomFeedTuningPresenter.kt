/*
 * Shows the custom feed tuning screen inside a bridge activity. start builds an intent that
 * carries the section, the item and where the user came from, and fromIntent rebuilds the
 * presenter from the section and item. renderContent draws the screen from the view model's two
 * state flows, loads the board, and sends filter toggles and the done action straight to the view
 * model. The screen back button, the system back gesture and the update-complete state each finish
 * the activity.
 */
package com.flipboard.customFeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.DefaultLifecycleObserver
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.Presenter
import com.flipboard.composeBridge.PresenterType
import flipboard.io.FeedItemCache
import flipboard.model.FeedItem
import flipboard.service.Section
import app.util.IntentExtras

class CustomFeedTuningPresenter(private val activity: ComponentActivity,
                                private val section: Section,
                                private val item: FeedItem) : Presenter {

    /**
     * viewModels scopes this view model to the activity, so its state survives recomposition and
     * configuration changes.
     */
    private val viewModel by activity.viewModels<CustomFeedTuningViewModel>()

    override val lifecycleObserver: DefaultLifecycleObserver = NoOpLifecycleObserver()

    @Composable
    override fun renderContent() {
        val filterState by viewModel.filterStateFlow.collectAsState()
        val items by viewModel.itemsFlow.collectAsState()

        // Keyed on Unit, this runs once when the content enters composition, not on every
        // recomposition, so the board loads again only through the reload action.
        LaunchedEffect(Unit) {
            viewModel.loadBoard(item = item, section = section)
        }

        TuneCustomFeedScreen(
            customFeedTuningUiState = filterState,
            filters = items,
            onFilterSelected = viewModel::setFilterEnabled,
            onReloadContentClicked = {
                viewModel.loadBoard(item = item, section = section)
            },
            onBackButtonClicked = {
                dismiss()
            },
            onDoneClicked = viewModel::onDoneClicked
        )

        // Close the screen once the feed update has finished
        filterState.takeIf { it == CustomFeedTuningUiState.UpdateFeedComplete }?.apply {
            // Keyed on Unit, this starts once when the complete state first composes, so later
            // recompositions in that state do not call finish again.
            LaunchedEffect(Unit) {
                dismiss()
            }
        }

        // Intercepts system back so that it also finishes the activity directly, the same as the
        // screen's back button.
        BackHandler {
            dismiss()
        }
    }

    private fun dismiss() {
        activity.finish()
    }

    companion object {

        private fun buildIntent(context: Context, item: FeedItem, section: Section, navFrom: String): Intent {
            return ComposeBridgeActivity.createIntent(context, PresenterType.CustomFeedsTuning).apply {
                // The section's items go to disk, so the item is found again if the section is not
                // loaded when the screen opens.
                FeedItemCache.saveItems(section, false)
                IntentExtras.putSectionExtra(this, section)
                IntentExtras.putItemExtra(this, item)
                IntentExtras.putNavFromExtra(this, navFrom)
            }
        }

        fun fromIntent(activity: ComponentActivity, intent: Intent): CustomFeedTuningPresenter? {
            // Returns null if either extra cannot be read, with the item checked first, so no
            // presenter is built from partial data.
            val item = IntentExtras.getItemExtra(intent) ?: return null
            val section = IntentExtras.getSectionExtra(intent) ?: return null
            return CustomFeedTuningPresenter(activity, section, item)
        }

        /**
         * navFrom is only written into the intent; fromIntent never reads it back.
         */
        fun start(context: Context, item: FeedItem, section: Section, navFrom: String) {
            context.startActivity(buildIntent(context, item, section, navFrom))
        }
    }

    /**
     * Overrides nothing, and DefaultLifecycleObserver's default methods are empty, so lifecycle
     * events have no effect here.
     */
    private class NoOpLifecycleObserver : DefaultLifecycleObserver
}
