package com.flipboard.flip

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Magazine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import prefs.PreferenceKey

/**
 * ViewModel for the MagazinePicker component that shows a list of the user magazines to pick from to
 * create a flip. It lets the user select a magazine to start the flip and search and sort the list of magazines.
 */
class MagazinePickerViewModel(
    private val myMagazinesLambda: () -> List<Magazine>,
    private val contributorMagazinesLambda: () -> List<Magazine>,
    private val userSharedPreferences: SharedPreferences
) : ViewModel() {
    /**
     * Selected magazine to start the flip
     */
    var selectedMagazine: Magazine? = null
        private set

    /**
     * The csl service remote id of the magazine to exclude from the magazines to show to the user
     */
    private var excludedRemoteId: String? = null

    /**
     * Flow of filtered magazines to show to the user
     */
    val magazineFlow = MutableStateFlow<List<Magazine>>(listOf())

    /**
     * Current text input in the search field
     */
    private var searchText: String by mutableStateOf("")

    /**
     * Determines the order at which magazines entries are shown
     */
    var sortType: SortType by mutableStateOf(
        value = SortType.entries[userSharedPreferences.getInt(
            PreferenceKey.create_flip_magazine_sort_type, SortType.MY_ORDER.ordinal
        )]
    )

    /**
     * Whether to show magazines that are excluded from the list of magazines
     */
    private var includeExcluded = true

    /**
     * The job processing the latest magazine list request
     */
    private var processJob: Job? = null

    /**
     * Process the list of magazines the user can flip by applying the search and sort settings and
     * updates the flow with the resulting magazine list
     */
    private fun processMagazineLists(searchQuery: String) {
        // The lambdas are re-invoked on every call, so the emitted list reflects their current
        // data. Each call launches its own coroutine and cancels the previous one.
        processJob?.cancel()
        processJob = viewModelScope.launch {
            val sortedMagazines = withContext(Dispatchers.IO) {
                val myMagazines = myMagazinesLambda()
                val contributorsMagazines = contributorMagazinesLambda()
                val allMagazines = myMagazines + contributorsMagazines
                // When includeExcluded is true, excludedRemoteId has no effect.
                val filteredMagazines =
                    if (includeExcluded) allMagazines
                    else allMagazines.filter { it.remoteId != excludedRemoteId }
                sortMagazines(
                    if (searchQuery.isNotEmpty()) filteredMagazines.filter {
                        it.title.contains(
                            other = searchQuery,
                            ignoreCase = true
                        )
                    }
                    else filteredMagazines,
                    sortType
                )
            }
            magazineFlow.emit(sortedMagazines)
        }
    }

    /**
     * Simply reapply the filter and search with the current updated list of magazines
     */
    fun refresh() = processMagazineLists(searchText)

    /**
     * Configure the magazine picker by excluding any magazine, selecting a magazine to start it
     * and deciding if excluded magazines should or not be included in the magazine list
     */
    fun configure(startRemoteId: String?, excludedRemoteId: String?, includeExcluded: Boolean) {
        this.excludedRemoteId = excludedRemoteId
        this.includeExcluded = includeExcluded
        // The list refresh runs asynchronously. Selection reads the lambdas directly, so it
        // ignores exclusion and search. A null startRemoteId keeps the previous selection.
        processMagazineLists(searchText)
        if (startRemoteId != null) selectedMagazine = findMagazine(startRemoteId)
    }

    /**
     * Update the sort type and reapply search and sort of the magazine list
     */
    fun changeSortType(newMagazineSortType: SortType) {
        sortType = newMagazineSortType
        // sortType must be assigned first, because the launched coroutine reads it when sorting.
        processMagazineLists(searchText)
        // Stored as an ordinal and read back by indexing SortType.entries. Reordering or removing
        // entries changes what stored values select, and an out-of-range value throws at
        // construction.
        userSharedPreferences.edit().putInt(
            PreferenceKey.create_flip_magazine_sort_type, sortType.ordinal
        ).apply()
    }

    /**
     * Update the search field and reapply search and sort of the magazine list based on the new search text
     */
    fun updateSearch(search: String) {
        // The trimmed text is stored, so refresh reuses it too.
        searchText = search.trim()
        processMagazineLists(searchText)
    }

    /**
     * Try to find a magazine based on its remote id from the current list of magazines as source
     */
    fun findMagazine(remoteId: String): Magazine? =
        (myMagazinesLambda() + contributorMagazinesLambda()).firstOrNull {
            // The first match wins, and the user's own magazines are searched before contributor
            // ones.
            it.remoteId == remoteId
        }

    /**
     * Order the list of magazines. If magazine sort type is [SortType.MY_ORDER]
     * it doesn't apply any sorting
     *
     * @param list source list to sort
     * @param magazineSortType sorting type to apply
     * @return a new list of magazines ordered according to [magazineSortType]
     */
    private fun sortMagazines(list: List<Magazine>, magazineSortType: SortType): List<Magazine> {
        return when (magazineSortType) {
            SortType.MOST_RECENT -> sortByMostRecent(list)
            SortType.A_TO_Z -> sortAToZ(list)
            SortType.Z_TO_A -> sortZToA(list)
            // Keeps own magazines first, then contributor magazines, each in lambda order.
            SortType.MY_ORDER -> list
        }
    }

    /**
     * Order [list] based on magazine title starting by A
     *
     * @param list source list of magazine to be sorted
     * @return a new list with the same magazine sorted by A to Z
     */
    private fun sortAToZ(list: List<Magazine>): List<Magazine> =
        list.sortedWith(AToZComparator())

    /**
     * Order [list] based on magazine last update date in reverse (most recent first)
     *
     * @param list source list of magazine to be sorted
     * @return a new list with the same magazine sorted by most recent
     */
    private fun sortByMostRecent(list: List<Magazine>): List<Magazine> =
        list.sortedWith(MostRecentComparator())

    /**
     * Order [list] based on magazine title starting by Z
     *
     * @param list source list of magazine to be sorted
     * @return a new list with the same magazine sorted by Z to A
     */
    private fun sortZToA(list: List<Magazine>): List<Magazine> =
        list.sortedWith(ZToAComparator())

    /**
     * Enum representing the different types of sorting available to show the magazines
     */
    enum class SortType {
        /**
         * Order as the magazines are received from the api
         */
        MY_ORDER,

        /**
         * Order by most recent
         */
        MOST_RECENT,

        /**
         * Order by title starting with A
         */
        A_TO_Z,

        /**
         * Order by title starting with Z
         */
        Z_TO_A
    }

    private class AToZComparator : Comparator<Magazine> {
        /**
         * Plain String ordering is case-sensitive, so "Zoo" sorts before "apple".
         */
        override fun compare(o1: Magazine, o2: Magazine) = compareValues(o1.title, o2.title)
    }

    private class MostRecentComparator : Comparator<Magazine> {
        override fun compare(o1: Magazine, o2: Magazine): Int {
            // A lastUpdated of zero or less falls back to createdAt. For example, lastUpdated 0
            // with createdAt 100 sorts ahead of lastUpdated 50.
            val firstMagazineDate = if (o1.lastUpdated > 0) o1.lastUpdated else o1.createdAt
            val secondMagazineDate = if (o2.lastUpdated > 0) o2.lastUpdated else o2.createdAt
            // The arguments are swapped so the larger timestamp comes first.
            return compareValues(
                secondMagazineDate,
                firstMagazineDate
            )
        }
    }

    private class ZToAComparator : Comparator<Magazine> {
        /**
         * The swapped arguments reverse A to Z, with the same case-sensitive ordering.
         */
        override fun compare(o1: Magazine, o2: Magazine) = compareValues(o2.title, o1.title)
    }
}
