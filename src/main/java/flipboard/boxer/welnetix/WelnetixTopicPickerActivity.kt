package flipboard.boxer.welnetix

import app.welnetix.WelnetixCardManager
import app.welnetix.PickedTopics
import app.json.JsonHelper
import flipboard.activities.TopicPickerActivity
import flipboard.boxer.network.BoxerClient
import flipboard.model.TopicInfo
import flipboard.service.PreferencesStore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Topic picker shown on the first launch from Welnetix home.
 */
class WelnetixTopicPickerActivity : TopicPickerActivity() {
    override fun getScreenName(): String {
        return "welnetix_home_first_launch"
    }

    override val navFrom: String = "welnetix_home_first_launch"

    /**
     * A skip only records the first launch. Otherwise the picked topics are stored as JSON under
     * "welnetix_first_launch_topics". Either way the customize screen opens next and this one closes.
     */
    override fun continueToLaunch(isSkipped: Boolean) {
        if (isSkipped) {
            saveFirstLaunch(true)
        } else {
            PreferencesStore.getUserPreferences().edit()
                    .putString("welnetix_first_launch_topics",
                            JsonHelper.toJson(PickedTopics(viewModel.selectedTopics.values.toList())))
                    .apply()
        }
        WelnetixCustomizeActivity.start(this)
        finish()
    }

    override fun fetchRecommendedBoards(): Observable<List<TopicInfo>> {
        return BoxerClient.client
                .recommend()
                .subscribeOn(Schedulers.io())
                .doOnNext {
                    // Pre-select every recommended board that matches the News topic
                    it.recommendedResults?.forEach { info ->
                        if (info.remoteid == WelnetixCardManager.findNewsRemoteId()) {
                            // Keyed by remoteid, so a board listed twice is selected once.
                            viewModel.selectedTopics[info.remoteid] = info
                        }
                    }
                }
                .map { it.recommendedResults ?: emptyList() }
    }

    /**
     * Finishing onboarding saves the picked topics, the same as not skipping.
     */
    override fun finishOnboarding() {
        continueToLaunch(false)
    }
}
