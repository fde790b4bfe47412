/*
 * Collects experiment group assignments from four sources into one comma-separated string of
 * experimentId_groupId pairs. Client groups live in preferences and are merged by
 * setClientExperiment. Server and flea maps are saved as JSON by their save methods, or restored
 * by loadExperiments, and then flattened into in-memory strings by storeServerExperiments and
 * storeFleaExperiments. Server entries marked client_test go through applyTopicsSearchGroup, which
 * also sets the SearchMoreTopicsOverride flags. getAllExperimentGroups joins all of these with
 * Firebase remote config values at read time, so the in-memory parts stay null until a save or
 * load has run.
 */
package app.experiments

import android.content.SharedPreferences
import ads.CrashReporter
import app.di.LocaleOverride
import app.json.JsonHelper
import prefs.PreferenceKey
import app.util2.NumberUtil
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.reflect.TypeToken
import flipboard.service.ConfigProvider
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore

/**
 * Manages experiment groups from the client, the server and flea.
 */
object ExperimentsManager {

    /**
     * Holds the server client-test pairs that were applied. storeServerExperiments replaces it
     * with a new builder on every call, so only the latest server map counts.
     */
    private var clientTestBuilder = StringBuilder()
    /**
     * Holds the server pairs that are not client tests, or null when the last server map produced
     * none.
     */
    private var serverExperimentsString: String? = null
    /**
     * Holds the flea pairs that are not client tests, or null when there are none; it is reported
     * only for internal users.
     */
    private var fleaExperimentsString: String? = null


    /**
     * An experiment gets initialized on the local device with this method. The value is stored in the prefStore,
     * and it will be fetched by [getAllExperimentGroups]
     * @param experimentId the experiment id
     * @param groupId the group id that will be set to the local device
     */
    @JvmStatic
    fun setClientExperiment(experimentId: String, groupId: String) {
        // Blank ids are rejected with IllegalArgumentException before anything is read or written.
        require(!(experimentId.isBlank() || groupId.isBlank())) { "Experiment Id:$experimentId or group id:$groupId is null or empty" }
        val prefStore = FlipboardManager.instance.prefs

        var experiments = PreferenceKey.getString(PreferencesStore.getSettingsPreferences(), "experiments_from_client")
        experiments = if (experiments.isNullOrBlank()) {
            "${experimentId}_$groupId"
        } else {
            // A LinkedHashMap keeps the stored order, so an updated id keeps its slot and a new id
            // goes last. With "12_1,34_2", setting (34, 3) gives "12_1,34_3", and setting (56, 1)
            // gives "12_1,34_2,56_1". An id repeated in the stored string keeps its first position
            // but takes its last group.
            val experimentMap = LinkedHashMap<String, String>()
            val items = experiments.split(',')
            for (item in items) {
                // Each stored item must contain an underscore; an item without one has no element
                // [1] and throws.
                val experimentGroupPair = item.split('_')
                experimentMap[experimentGroupPair[0]] = experimentGroupPair[1]
            }
            if (experimentMap[experimentId] != groupId) {
                experimentMap[experimentId] = groupId
            }
            experimentMap.entries.joinToString(separator = ",") { "${it.key}_${it.value}" }
        }

        // apply() queues the write asynchronously. The string is rewritten even when the group was
        // already set.
        val editor = prefStore.edit()
        editor.putString("experiments_from_client", experiments)
        editor.apply()
    }

    /**
     * Get all group IDs that the user is in, from the client, the server, flea, client tests and Firebase flags.
     * Format is {experimentId}_{groupId},{experimentId}_{groupId} in the whole string
     * @return String all groups
     */
    @JvmStatic
    fun getAllExperimentGroups(): String {
        val prefStore = FlipboardManager.instance.prefs
        val experiments = prefStore.getString("experiments_from_client", null)

        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Every remote config key starting with flab_experiment_ adds its string value as-is, with
        // no check of its format.
        val firebaseFlags = firebaseRemoteConfig.getKeysByPrefix("flab_experiment_").map { firebaseRemoteConfig.getString(it) }

        // The result runs in this order: client, server, flea, client tests, then Firebase values.
        // Null or blank parts are filtered out, so no empty segment or stray comma appears; with
        // nothing set, the result is an empty string.
        val items = listOf(
            experiments,
            serverExperimentsString,
            getFleaExperimentsIfEnabled(),
            clientTestBuilder.toString()
        ) + firebaseFlags

        return items
            .filter { !(it.isNullOrBlank()) }
            .joinToString(separator = ",")
    }

    /**
     * Get a list group IDs that the user is
     * @return List String
     */
    @JvmStatic
    fun getExperimentGroupList(): List<String> {
        val allExperimentGroupsString: String = getAllExperimentGroups()
        // An empty combined string splits into a one-element list holding "", not an empty list.
        return allExperimentGroupsString.split(",")
    }

    private fun getFleaExperimentsIfEnabled(): String? {
        // Flea groups are included only while the current user is internal; the stored string is
        // kept either way.
        return if (fleaExperimentsString != null && FlipboardManager.instance.currentUser.isInternal) {
            fleaExperimentsString
        } else {
            null
        }
    }

    /**
     * Both store methods lock the same object monitor, so a flea rebuild and a server rebuild
     * never run at the same time.
     */
    @Synchronized
    private fun storeFleaExperiments(experiments: Map<String, Any>) {
        val experimentStringBuilder = StringBuilder()

        val experimentsKeyIterator = experiments.keys.iterator()
        while (experimentsKeyIterator.hasNext()) {
            val experimentId = experimentsKeyIterator.next()
            val experiment = NumberUtil.getMap(experiments, experimentId)
            // Entries with client_test set to true, or with a null or blank group, add nothing.
            // For example, {"7": {group: "2"}, "8": {client_test: true, group: "1"}} gives "7_2".
            if (!NumberUtil.getBoolean(experiment, "client_test", false)) {
                val randomGroup = NumberUtil.getString(experiment, "group", null)
                if (randomGroup != null && !randomGroup.isBlank()) {
                    if (experimentStringBuilder.length > 0) {
                        experimentStringBuilder.append(",")
                    }

                    experimentStringBuilder.append(experimentId)
                    experimentStringBuilder.append("_")
                    experimentStringBuilder.append(randomGroup)
                }
            }
        }

        // An empty builder becomes null rather than "", the same rule the server string follows.
        val exps = if (experimentStringBuilder.isNotEmpty()) experimentStringBuilder.toString() else null
        fleaExperimentsString = exps
    }

    @Synchronized
    private fun storeServerExperiments(experiments: Map<String, Any>) {
        val experimentStringBuilder = StringBuilder()
        // Cleared before the loop so that client tests from an earlier server map don't survive.
        clientTestBuilder = StringBuilder()

        val experimentsKeyIterator = experiments.keys.iterator()
        while (experimentsKeyIterator.hasNext()) {
            val experimentId = experimentsKeyIterator.next()
            val experiment = NumberUtil.getMap(experiments, experimentId)
            // A missing client_test counts as false, so the entry goes into the plain server
            // string.
            val clientTest = NumberUtil.getBoolean(experiment, "client_test", false)
            val randomGroup = NumberUtil.getString(experiment, "group", null)
            // Entries with a null or blank group are dropped, whether or not they are client
            // tests.
            if (randomGroup != null && !randomGroup.isBlank()) {

                // A client test is recorded only when applyTopicsSearchGroup accepts its group.
                // That call also sets the topics search flags, and it never runs when the map has
                // no such entry, which leaves the flags as they were.
                if (clientTest) {
                    // Only the topics search experiment is applied as a client test.
                    if (experimentId == "739" && applyTopicsSearchGroup(randomGroup)) {
                        if (clientTestBuilder.isNotEmpty()) {
                            clientTestBuilder.append(',')
                        }

                        clientTestBuilder.append(experimentId)
                        clientTestBuilder.append('_')
                        clientTestBuilder.append(randomGroup)
                    }
                } else {
                    if (experimentStringBuilder.isNotEmpty()) {
                        experimentStringBuilder.append(",")
                    }

                    experimentStringBuilder.append(experimentId)
                    experimentStringBuilder.append("_")
                    experimentStringBuilder.append(randomGroup)
                }
            }
        }

        serverExperimentsString = if (experimentStringBuilder.isNotEmpty()) experimentStringBuilder.toString() else null
    }

    @Suppress("SpellCheckingInspection")
    private fun applyTopicsSearchGroup(randomGroup: String): Boolean {
        // The Boxer app, a tablet or a non-English locale turns both flags off and rejects any
        // group.
        if (FlipboardManager.instance.isBoxerApp || (FlipboardManager.instance.isTablet) || (!LocaleOverride.isEnglishLocale())) {
            SearchMoreTopicsOverride.setTopicsSearchEnabled(false)
            SearchMoreTopicsOverride.setTopicsSearchAltEnabled(false)
            return false
        }

        // Only users whose uid, read as a Long, is greater than the config's
        // noDynamicHomeMinimumUidV2 can take part; all others get both flags off and false.
        if (FlipboardManager.instance.currentUser.uid.toLong() > ConfigProvider.getConfig().noDynamicHomeMinimumUidV2) {
            // Groups map to flags as follows: "3" turns on search only, "4" the alt flag only, and
            // "5" both. "1" and "2" leave both off but return true, so the pair is still recorded.
            // Any other group turns both off and returns false. These are the same values the
            // override in SearchMoreTopicsOverride uses.
            return when (randomGroup) {
                "3" -> {
                    SearchMoreTopicsOverride.setTopicsSearchEnabled(true)
                    SearchMoreTopicsOverride.setTopicsSearchAltEnabled(false)
                    true
                }

                "4" -> {
                    SearchMoreTopicsOverride.setTopicsSearchEnabled(false)
                    SearchMoreTopicsOverride.setTopicsSearchAltEnabled(true)
                    true
                }

                "5" -> {
                    SearchMoreTopicsOverride.setTopicsSearchEnabled(true)
                    SearchMoreTopicsOverride.setTopicsSearchAltEnabled(true)
                    true
                }

                "1", "2" -> {
                    SearchMoreTopicsOverride.setTopicsSearchEnabled(false)
                    SearchMoreTopicsOverride.setTopicsSearchAltEnabled(false)
                    true
                }

                else -> {
                    SearchMoreTopicsOverride.setTopicsSearchEnabled(false)
                    SearchMoreTopicsOverride.setTopicsSearchAltEnabled(false)
                    false
                }
            }
        } else {
            SearchMoreTopicsOverride.setTopicsSearchEnabled(false)
            SearchMoreTopicsOverride.setTopicsSearchAltEnabled(false)
            return false
        }
    }

    @Suppress("SpellCheckingInspection")
    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any>?) {
        // A null map is ignored; neither the stored JSON nor the in-memory strings change.
        if (experiments != null) {
            val prefStore = FlipboardManager.instance.prefs

            val editor = prefStore.edit()
            // Saved as JSON so that loadExperiments can rebuild the same state from preferences
            // later.
            editor.putString("experiments_from_server", JsonHelper.toJson(experiments))
            editor.apply()

            storeServerExperiments(experiments)
        }
    }

    @Suppress("SpellCheckingInspection")
    fun loadExperiments(sharedPrefs: SharedPreferences) {
        // Reads the keys the save methods write. The caller must pass the store those methods
        // wrote to, FlipboardManager.instance.prefs, or the saved maps won't be found.
        val serverJson = sharedPrefs.getString("experiments_from_server", null)
        if (serverJson != null) {
            // JSON that parses to null leaves the in-memory server state untouched and is reported
            // as non-fatal, with the raw JSON attached.
            val experiments: Map<String, Any>? = JsonHelper.fromJson(serverJson, ServerExperimentsToken())
            if (experiments != null) {
                storeServerExperiments(experiments)
            } else {
                CrashReporter.reportNonFatal(RuntimeException("Experiments was null, but json was not"), serverJson)
            }
        }

        // The flea part is restored separately, so an absent server value, or one that parses to
        // null, doesn't stop it.
        val fleaJson = sharedPrefs.getString("experiments_from_flea", null)
        if (fleaJson != null) {
            val experiments: Map<String, Any>? = JsonHelper.fromJson(fleaJson, FleaExperimentsToken())
            if (experiments != null) {
                storeFleaExperiments(experiments)
            } else {
                CrashReporter.reportNonFatal(RuntimeException("Experiments from flea was null, but json was not"), fleaJson)
            }
        }
    }

    @Suppress("SpellCheckingInspection")
    fun saveFleaExperiments(experiments: Map<String, Any>?) {
        if (experiments != null) {
            val prefStore = FlipboardManager.instance.prefs
            val editor = prefStore.edit()
            editor.putString("experiments_from_flea", JsonHelper.toJson(experiments))
            editor.apply()

            storeFleaExperiments(experiments)
        }
    }

    /**
     * Subclassing TypeToken captures the generic Map<String, Any> type, so JsonHelper.fromJson can
     * parse into it.
     */
    class ServerExperimentsToken : TypeToken<Map<String, Any>>()
    class FleaExperimentsToken : TypeToken<Map<String, Any>>()
}
