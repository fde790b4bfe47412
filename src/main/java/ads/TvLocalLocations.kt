/*
 * Loads the user's local TV location lists once and keeps them in memory, along with the index of
 * the entry ranked first by proximity and a persisted choice. getLocalLinksSingle fetches and
 * caches the list. findLocalLocationIndex and saveLocalLocation act only on that cache, so they
 * return -1 or do nothing until a fetch has emitted.
 */
package ads

import com.flipboard.data.models.ValidSectionLink
import app.util2.subscribeOnIo
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import io.reactivex.rxjava3.core.Observable

object TvLocalLocations {
    /**
     * Null until the first fetch emits; after that, calls return it without a request.
     */
    private var localLinks: List<ValidSectionLink>? = null
    private var selectedIndex = -1

    fun getLocalLinksSingle(): Observable<List<ValidSectionLink>> {
        val localLinks = localLinks
        val result = if (localLinks != null) {
            Observable.just(localLinks)
        } else {
            FlipboardManager.instance.apiClient.service.getMyThanksLists("local")
                    .subscribeOnIo()
                    .map { myListResult ->
                        val sectionLinks = myListResult.items
                                .mapIndexed { index, section ->
                                    val sectionLink = ValidSectionLink(
                                            remoteid = section.remoteid,
                                            title = section.title,
                                            service = section.service)
                                    // Example: ranks [3, 1, 2] set selectedIndex to 1. With no
                                    // rank-1 entry, the previous value, initially -1, stays.
                                    if (section.proximityRank == 1) {
                                        setSelectedIndex(index)
                                    }
                                    sectionLink
                                }

                        this.localLinks = sectionLinks
                        sectionLinks
                    }
        }
        return result
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    fun findLocalLocationIndex(): Int {
        val localLinks = localLinks
        val localLocationLastValue: String? = PreferencesStore.getSettingsPreferences().getString("flipboard_tv_local_location", null)

        // Returns -1 when nothing was saved, the list isn't loaded, or the saved id isn't in it.
        return if (localLocationLastValue == null) {
            -1
        }
        else localLinks?.indexOfFirst { it.remoteid == localLocationLastValue } ?: -1
    }

    fun setSelectedIndex(i: Int) {
        selectedIndex = i
    }

    fun saveLocalLocation(position: Int) {
        // position must be an index of the cached list, since List.get throws otherwise; before
        // loading this does nothing.
        localLinks?.get(position)?.let{ localLocation ->
            PreferencesStore.getSettingsPreferences().edit()
                    .putString("flipboard_tv_local_location", localLocation.remoteid)
                    .apply()
        }
    }
}
