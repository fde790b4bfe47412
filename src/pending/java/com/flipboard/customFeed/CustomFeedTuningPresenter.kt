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
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.cacheSectionItem
import app.util.IntentExtras

class CustomFeedTuningPresenter(private val activity: ComponentActivity,
                                private val section: Section,
                                private val item: FeedItem) : Presenter {

    private val viewModel by activity.viewModels<CustomFeedTuningViewModel>()

    override val lifecycleObserver: DefaultLifecycleObserver = NoOpLifecycleObserver()

    @Composable
    override fun renderContent() {
        val filterState by viewModel.filterStateFlow.collectAsState()
        val items by viewModel.itemsFlow.collectAsState()

        // Keyed on Unit, so the board loads once when this content first enters composition, not
        // on each recomposition.
        LaunchedEffect(Unit) {
            viewModel.loadBoard(item = item, section = section)
        }

        TuneCustomFeedScreen(
            uiState = filterState,
            items = items,
            onSourceChanged = viewModel::setFilterSelected,
            onRetry = {
                viewModel.loadBoard(item = item, section = section)
            },
            onClosePressed = {
                dismiss()
            },
            onSavePressed = viewModel::onDoneClicked
        )

        // Close the screen once the feed update has finished
        filterState.takeIf { it == CustomFeedTuningUiState.UpdateFeedComplete }?.apply {
            // This effect only enters composition once the state is UpdateFeedComplete, so dismiss
            // runs once rather than on every recomposition.
            LaunchedEffect(Unit) {
                dismiss()
            }
        }

        // System back finishes the activity the same way as the close button, without calling
        // onDoneClicked.
        BackHandler {
            dismiss()
        }
    }

    private fun dismiss() {
        activity.finish()
    }

    companion object {

        /**
         * Private, so start is the only way callers build this intent.
         */
        private fun buildIntent(context: Context, item: FeedItem, section: Section, navFrom: String): Intent {
            return ComposeBridgeActivity.createIntent(context, PresenterType.CustomFeedsTuning).apply {
                cacheSectionItem(section, item)
                with(IntentExtras) {
                    putSectionExtra(section)
                    putItemExtra(item)
                    putNavFromExtra(navFrom)
                }
            }
        }

        /**
         * Returns null when either the item or the section extra is missing, so callers must
         * handle a null presenter.
         */
        fun fromIntent(activity: ComponentActivity, intent: Intent): CustomFeedTuningPresenter? = with(IntentExtras) {
            val item = intent.item ?: return null
            val section = intent.section ?: return null
            CustomFeedTuningPresenter(activity, section, item)
        }

        fun start(context: Context, item: FeedItem, section: Section, navFrom: String) {
            context.startActivity(buildIntent(context, item, section, navFrom))
        }
    }

    private class NoOpLifecycleObserver : DefaultLifecycleObserver
}
