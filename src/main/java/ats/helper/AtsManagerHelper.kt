/*
 * Runs the SDK's lifecycle from one process-wide object. initialize stores the configuration,
 * builds any missing services, registers a consent listener and launches coroutines that clear
 * stored envelopes, load the SDK and attach a lifecycle observer. Envelope requests go through
 * getEnvelope, which groups callbacks for equal identifiers in envelopeRequestsOnHold.
 * GetEnvelopeAction then checks the country and consent, and GetEnvelopeForIdentifierAction
 * fetches through EnvelopeProvider; every waiter is finished by completeEnvelopeRequests.
 * setContext must be called before initialize, because initServices and registerPrefsListener
 * dereference context with !!.
 */
package ats.helper

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import androidx.preference.PreferenceManager
import bloomfilter.BloomFilterDatabase
import bloomfilter.BloomFilterService
import bloomfilter.BloomFilterSyncer
import callbacks.BloomSyncCallback
import callbacks.EnvelopeCallback
import callbacks.ErrorCallback
import callbacks.InitCallback
import com.selmemex.ats.database.AtsDatabase
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.SdkStatus
import deals.DealRepository
import envelopes.EnvelopeNetworkSource
import envelopes.EnvelopeProvider
import geo.GeoService
import java.io.File
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.lifecycle.ProcessLifecycleOwner
import com.selmemex.ats.model.LRCustomIdentifier
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LRPhoneIdentifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import mocks.ConfigServiceMock
import mocks.DealRepositoryImpl
import mocks.DealServiceImpl
import mocks.GeoServiceMock
import mocks.IdentifierServiceMock
import mocks.LocalStorageMock
import network.ApiClient
import selmemex.storage.ConfigurationStorage
import preferences.PreferenceStore
import utils.ConnectivityChecker
import utils.ConsentCache
import utils.ConsentKeys
import utils.ConsentService
import utils.LogConfig
import logging.Logger

/**
 * The object keeps a Context in a field, which is what the StaticFieldLeak suppression covers. All
 * state below is shared by every caller in the process.
 */
@SuppressLint("StaticFieldLeak")
internal object AtsManagerHelper {

    /**
     * Base address for the envelope ApiClient, used both by IdentifierServiceMock in test mode and
     * by EnvelopeNetworkSource in initIdentifierService.
     */
    private const val ENV_URL = "https://api.envelope-host.example/api/"
    /**
     * Returned and logged by getSdkVersion.
     */
    private const val SDK_VERSION = "2.3.0"

    /**
     * Handles kept so that cancelJobs can stop running work. Each launch overwrites the previous
     * handle of its kind, so only the latest job of each kind is reachable.
     */
    private var initJob: Job? = null
    private var bloomSyncJob: Job? = null
    private var identifierJob: Job? = null
    private var pendingJob: Job? = null
    private var envelopeJob: Job? = null

    /**
     * Null until setContext is called; the file and logging paths, the preferences and the system
     * services are all derived from it.
     */
    private var context: Context? = null
    private var configuration: LRAtsConfiguration? = null

    /**
     * Each service is filled with `?:` in initServices and is never cleared by resetSdk, so
     * instances built once survive every reinitialize.
     */
    private var storage: ConfigurationStorage? = null
    private var configRepository: AtsSdkHolder? = null
    private var identifierService: EnvelopeProvider? = null
    private var preferenceStore: PreferenceStore? = null
    private var geoService: GeoService? = null
    private var consentService: ConsentService? = null
    private var consentCache: ConsentCache? = null
    private var database: AtsDatabase? = null
    private var bloomFilterService: BloomFilterService? = null
    private var dealRepository: DealRepository? = null
    private var connectivityChecker: ConnectivityChecker? = null

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a local
     * listener could be collected and stop receiving consent changes.
     */
    private var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Set from getLegalRule during the consent check, and overwritten with USP1 by isUsp1Consent
     * whenever the GPP or USP1 path falls through to it.
     */
    private var activeLegalRule: LegalRule? = null
    private var bloomFilterStatus: BloomFilterSyncStatus? = null
    private var dealIdStatus: DealIDStatus? = null
    /**
     * Set through setConsentDisabled. getLegalRule returns NONE when this is true and GDPR does
     * not apply, and checkConsentFor(NONE) returns this value; resetSdk clears it.
     */
    private var disabledByConsent: Boolean = false
    private var paused: Boolean = false
    /**
     * Writing the current value again does nothing. Switching to true marks the SDK DISABLED,
     * emits DISABLED and cancels all jobs; switching back only resets the status to
     * NOT_INITIALIZED, so initialize must run again.
     */
    internal var isDisabled: Boolean by object : ObservableProperty<Boolean>(false) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                if (newValue) {
                    sdkStatus = SdkStatus.DISABLED
                    emitEvent(LREvent.DISABLED)
                    cancelJobs()
                    Logger.warn(this@AtsManagerHelper, "SDK has been disabled")
                } else {
                    sdkStatus = SdkStatus.NOT_INITIALIZED
                    Logger.warn(
                        this@AtsManagerHelper,
                        "SDK has been enabled. Please initialize it in order to start using it again."
                    )
                }
            }
        }
    }

    /**
     * Lifecycle observer that AddLifecycleListenerAction attaches to the process lifecycle.
     */
    private val helper: SdkHelper = SdkHelper()

    /**
     * Current state of the SDK.
     */
    private var sdkStatus: SdkStatus = SdkStatus.NOT_INITIALIZED

    /**
     * Callbacks used to get results of BloomFilterService syncing.
     */
    private val pendingSyncCallbacks: MutableList<BloomSyncCallback?> = mutableListOf()

    /**
     * Maps each identifier to the callbacks waiting on its single in-flight fetch. Key equality of
     * LRIdentifierData decides which requests are grouped, and every access is wrapped in
     * synchronized so check-and-insert is atomic.
     */
    private val envelopeRequestsOnHold =
        ConcurrentHashMap<LRIdentifierData, ArrayList<EnvelopeCallback>>()

    private val identifierCache = hashMapOf<String, ArrayList<Any>>()


    /**
     * Initialization of all SDK components.
     *
     * @param lrConfiguration - Configuration that include information needed for correct SDK
     * initialization.
     */
    internal fun initialize(
        lrConfiguration: LRAtsConfiguration,
        lrCompletionHandlerCallback: InitCallback,
    ) {

        // Logging state is cleared first so that a reinitialize starts from defaults before the
        // new configuration is applied.
        LogConfig.reset()
        configuration = lrConfiguration
        // The order matters: logging and services need configuration, the listener and the
        // coroutines read the services, and the lifecycle observer is attached last.
        setupFileLogging()
        initServices()
        registerPrefsListener()
        launchStartupWork()
        // Loading runs in initJob, so cancelJobs and a later reset can stop it.
        launchInit(lrCompletionHandlerCallback)

        startBackgroundWork()
    }

    /**
     * Setup file logging callbacks if necessary.
     */
    private fun setupFileLogging() {
        // The log directory is always set; only the enabled flag decides whether the path is
        // announced or SetupLoggingCoroutine runs on IO.
        LogConfig.setLogToFileEnabled(configuration?.logToFileEnabled)
        LogConfig.setLogDirectory(File(context?.filesDir?.absolutePath + "/logs/"))

        if (configuration?.logToFileEnabled == true) {
            Logger.warn(
                this@AtsManagerHelper,
                "Logging is enabled. Location of the log files is ${context?.filesDir?.absolutePath}/logs/"
            )
        } else {
            CoroutineScope(Dispatchers.IO).launch { SetupLoggingCoroutine()(this) }
        }
    }

    /**
     * Initialize all services that will be needed in order to process Deals.
     */
    private fun initDealServices() {
        // Builds nothing if initServices already created a service in test mode. An unapproved
        // placement gets DealServiceImpl; otherwise a BloomFilterService is built even when the
        // API key is missing, and only a warning is logged.
        if (bloomFilterService == null) {
            bloomFilterService = if (configRepository?.getConfig()?.isPlacementApproved == false) {
                DealServiceImpl(
                    BloomFilterSyncer(
                        configRepository,
                        configuration,
                        ApiClient("https://api-prod.launch.ats-host.example/bloom-filters-mobile/"),
                        context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?,
                        context?.contentResolver,
                        File(context?.filesDir?.absolutePath + "/bloom_filters/"),
                    ),
                    BloomFilterDatabase(database),
                    storage
                )
            } else {
                val bloomFilter = BloomFilterService(
                    BloomFilterSyncer(
                        configRepository,
                        configuration,
                        ApiClient("https://api-prod.launch.ats-host.example/bloom-filters-mobile/"),
                        context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?,
                        context?.contentResolver,
                        File(context?.filesDir?.absolutePath + "/bloom_filters/"),
                    ),
                    BloomFilterDatabase(database),
                    storage
                )
                if (!hasApiKey()) {
                    Logger.warn(
                        this@AtsManagerHelper,
                        "Api key is missing, deal services will not be available.",
                    )
                }
                bloomFilter
            }
        }

        // Mirrors the choice above: DealRepositoryImpl for an unapproved placement and
        // DealRepository otherwise, and only when none exists yet.
        if (dealRepository == null) {
            dealRepository = if (configRepository?.getConfig()?.isPlacementApproved == false) {
                DealRepositoryImpl(database)
            } else {
                DealRepository(database)
            }
        }
    }

    /**
     * Initialize EnvelopeNetworkSource components that is responsible for calling envelope API.
     */
    private fun initIdentifierService() {

        // Runs only when no network provider is set. In test mode initServices already supplied
        // IdentifierServiceMock, and nothing happens if identifierService itself is null.
        if (identifierService?.networkProvider == null) {

            identifierService?.let { envelopeProvider ->
                val networkSource = if (configRepository?.getConfig()?.isPlacementApproved == false) {
                    Logger.warn(
                        this@AtsManagerHelper,
                        "Placement is still not approved. All output generated by the SDK will be based on mocked data and should be used only for testing purposes.",
                    )
                    IdentifierServiceMock(
                        ApiClient(ENV_URL),
                        configRepository,
                        consentCache
                    )
                } else {
                    EnvelopeNetworkSource(
                        ApiClient(ENV_URL),
                        configRepository,
                        consentCache
                    )
                }
                envelopeProvider.networkProvider = networkSource
            }

        }
    }

    /**
     * A blank string counts as absent, so whitespace alone never enables the GPP rule.
     */
    private fun hasUspString(): Boolean {
        val uspString = preferenceStore?.getUspString()
        return uspString != null && !uspString.isBlank()
    }

    /**
     * Picks the GDPR or the CCPA block and checks the device country against its list. Any null on
     * the way gives false; for example, countries [DE, FR] with geolocation FR gives true.
     */
    private fun isCountryInList(isGDPR: Boolean): Boolean {
        Logger.debug(this@AtsManagerHelper, "Your country and region is: ${geoService?.getGeolocation()}")
        val geoTargeting = configRepository?.getConfig()?.geoTargeting
        val typeGeoTargeting = if (isGDPR) geoTargeting?.gdpr else geoTargeting?.ccpa
        val countryList = typeGeoTargeting?.countries
        val country = geoService?.getGeolocation()?.country
        return countryList?.contains(country) ?: false
    }

    /**
     * Both conditions are required: a US device without a non-blank USP string is not treated as
     * GPP.
     */
    private fun isInUsRegion(): Boolean {
        val country = geoService?.getGeolocation()?.country
        return country == "US" && hasUspString()
    }

    /**
     * Launches background work after initialization.
     */
    private fun startBackgroundWork() {
        // Runs on Main because the process lifecycle only accepts observers added on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch { with(AddLifecycleListenerAction()) { invoke() } }
    }

    /**
     * Register listener that will observe if user consent has been changed.
     */
    private fun registerPrefsListener() {
        // The lambda forwards to onPrefsChanged, which filters by key.
        prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            onPrefsChanged(prefs, key)
        }
        // Listens on the default preferences file, the same one initServices hands to
        // PreferenceStore for the consent strings.
        PreferenceManager.getDefaultSharedPreferences(context!!)
            ?.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    /**
     * Function that observe changes in user consent.
     */
    private fun onPrefsChanged(prefs: SharedPreferences?, key: String?) {
        // Keys that are not consent keys are ignored; a consent key triggers a reinitialize only
        // when checkConsentKey reports consent.
        if (ConsentKeys.keys().contains(key)) {
            if (checkConsentKey(key)) {
                reinitialize()
            }
        }
    }

    /**
     * Function that checks if it's needed to reinitialize SDK obtaining unique callback for
     * every consent key.
     */
    private fun checkConsentKey(key: String?): Boolean {
        // Each consent key has its own check. Reinitialize happens only when that check returns
        // true, that is, when consent is present after the change. Unknown keys and a missing
        // consentService give false.
        when (key) {
            ConsentKeys.ConsentKeyName.IAB_CCPA_KEY.value ->
                return consentService?.hasCcpaConsent(preferenceStore?.getCcpaString()) ?: false

            ConsentKeys.ConsentKeyName.IABTCF_VENDOR_CONSENTS_KEY.value, ConsentKeys.ConsentKeyName.IABTCF_PURPOSE_CONSENTS_KEY.value ->
                return consentService?.hasVendorAndPurposeConsents(
                    preferenceStore?.getTcfVendorConsents(),
                    preferenceStore?.getTcfPurposeConsents(),
                ) ?: false

            // The GPP key is checked against the value returned by getUspString.
            ConsentKeys.ConsentKeyName.IABGPP_STRING_KEY.value ->
                return consentService?.hasGppConsent(preferenceStore?.getUspString()) ?: false
        }

        return false
    }

    /**
     * Reinitialize SDK that will fetch everything again.
     */
    private fun reinitialize() {
        // The reset cancels jobs and clears the remote config first; initialize then reruns with
        // the stored configuration and a callback that ignores the result.
        resetSdk()
        configuration?.let {
            initialize(it) { status, error -> }
        }
        Logger.debug(
            this@AtsManagerHelper,
            "User consent has been changed. SDK is automatically reinitialized."
        )
    }

    /**
     * Reset SDK to the default state.
     */
    internal fun resetSdk() {
        // Jobs are asked to stop before the state they write is cleared; cancellation only takes
        // effect at their suspension points.
        cancelJobs()

        // Every stored value for each ConsentKeyType is removed from preferenceStore.
        for (key in ConsentKeys.ConsentKeyType.values()) {
            preferenceStore?.removeKey(key.value)
        }

        sdkStatus = SdkStatus.NOT_INITIALIZED
        activeLegalRule = null
        dealIdStatus = null
        disabledByConsent = false
        // With the config cleared, checks such as isPlacementApproved read null until a new
        // configuration is fetched.
        configRepository?.setConfig(null)

        // Neither cleanup coroutine is awaited, so RESET is emitted and the log line is written
        // before they finish.
        CoroutineScope(Dispatchers.IO).launch { ResetSdkCoroutine()(this) }
        emitEvent(LREvent.RESET)
        Logger.debug(this, "SDK reset finished.")

        CoroutineScope(Dispatchers.IO).launch { ClearLogsCoroutine()(this) }
    }

    /**
     * Cancel all running coroutines.
     */
    private fun cancelJobs() {
        initJob?.cancel()
        bloomSyncJob?.cancel()
        identifierJob?.cancel()
        pendingJob?.cancel()
        envelopeJob?.cancel()
    }

    /**
     * SDK initialization.
     */
    private fun launchInit(lrCompletionHandlerCallback: InitCallback) {
        // The loader gets the caller's callback; markReady completes it on success.
        initJob = CoroutineScope(Dispatchers.Main).launch {
            LoadSdkCoroutine(lrCompletionHandlerCallback)(this)
        }
    }

    /**
     * Launches startup work in the background.
     */
    private fun launchStartupWork() {
        // Stored envelopes are cleared on every initialize, including each consent-triggered
        // reinitialize; the action moves the deletion to IO.
        CoroutineScope(Dispatchers.Main).launch { with(DeleteAllIdentifiersAction()) { invoke() } }
    }

    /**
     * Returns the default error callback; none is set.
     */
    internal fun getDefaultCallback(): ErrorCallback? {
        return null
    }

    /**
     * Return current version of the SDK.
     */
    internal fun getSdkVersion(): String {
        Logger.debug(this, "SDK version: $SDK_VERSION")
        return SDK_VERSION
    }

    /**
     * Synchronize bloom filters.
     */
    internal fun syncBloomFilters(syncCallback: BloomSyncCallback?) {
        // Early failures call the callback directly without queuing it, and set the sync status to
        // ERROR.
        if (sdkStatus != SdkStatus.READY) {
            failBloomSync("Unable to sync bloom filters. SDK is not initialized.", syncCallback)
            return
        }
        // Sync continues if an API key exists or the placement is unapproved or in test mode.
        if (!hasApiKey() && !isPlacementUnapproved()) {
            failBloomSync("Unable to sync bloom filters. Api key is missing.", syncCallback)
            return
        }
        // Only the first queued caller starts a job. Later callers are just added and are answered
        // when completeBloomSyncCallbacks drains the list.
        if (pendingSyncCallbacks.size < 1) {
            pendingSyncCallbacks.add(syncCallback)
            bloomSyncJob = CoroutineScope(Dispatchers.Main).launch {
                BloomSyncCoroutine(syncCallback)(this)
            }
        } else {
            pendingSyncCallbacks.add(syncCallback)
            Logger.warn(
                this,
                "Unable to sync bloom filters, because syncing is still in progress.",
            )
        }
    }

    /**
     * Indicates if placement is not approved or the SDK runs in test mode.
     */
    private fun isPlacementUnapproved(): Boolean {
        // True unless a configuration exists, test mode is off and the fetched config says
        // approved. For example, a config cleared by resetSdk makes the inner value null, so the
        // function returns true.
        return !(configuration != null && !configuration!!.isTestMode &&
                configRepository?.getConfig()?.let {
                    it.isPlacementApproved
                } == true)
    }

    /**
     * Function for checking if country is included in ats enabled country list.
     */
    private suspend fun isCountryAtsEnabled(): Boolean {
        // A null list makes the result false.
        val atsEnableCountries = configRepository?.getConfig()?.atsEnabledCountries
        Logger.debug(this@AtsManagerHelper, "ATS enabled countries are: $atsEnableCountries")

        // Outside test mode an offline device throws IllegalArgumentException;
        // GetEnvelopeConsentCheckAction catches it and reports the message to the waiting
        // callbacks.
        if (configuration?.isTestMode == false && !ConnectivityChecker(
                context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?,
            ).isConnected()
        ) throw IllegalArgumentException(
            "Device is in offline mode. Unable to determine if device country is enabled in ATS placement.",
        )

        // Uses fetchGeolocation here, while the legal-rule checks later read getGeolocation.
        val geo = geoService?.fetchGeolocation()
        Logger.debug(this@AtsManagerHelper, "User country is: $geo")

        return atsEnableCountries != null && atsEnableCountries.contains(geo?.country)
    }

    /**
     * Syncs deal IDs and updates the bloom filter sync status accordingly.
     */
    private suspend fun checkDealIdStatusChanged(): DealIDStatus {

        // The offline flag is passed when the connectivity checker reports no connection; a
        // missing service counts as ERROR.
        val dealIDStatus = bloomFilterService?.syncDealIds(
            connectivityChecker?.isConnected() == false,
        ) ?: DealIDStatus.ERROR

        // FULL and PARTIAL only update the status and emit an event; pending sync callbacks are
        // completed elsewhere through finishBloomSync. OFFLINE and all other statuses fail every
        // pending callback here.
        when (dealIDStatus) {
            DealIDStatus.FULL -> {
                bloomFilterStatus = BloomFilterSyncStatus.FULL
                emitEvent(LREvent.SYNC_FULL)
            }

            DealIDStatus.PARTIAL -> {
                bloomFilterStatus = BloomFilterSyncStatus.PARTIAL
                emitEvent(LREvent.SYNC_PARTIAL)
            }

            DealIDStatus.OFFLINE -> {
                bloomFilterStatus = BloomFilterSyncStatus.ERROR
                val error = AtsError("Failed to sync bloom filters. No internet connection.")
                completeBloomSyncCallbacks(null, error)
                emitEvent(LREvent.SYNC_ERROR)
            }

            else -> {
                bloomFilterStatus = BloomFilterSyncStatus.ERROR
                val error = AtsError("Unable to sync bloom filters. Error occurred.")
                completeBloomSyncCallbacks(null, error)
                emitEvent(LREvent.SYNC_ERROR)
            }
        }

        return dealIDStatus
    }

    /**
     * Find legal rule that should be used for checking consent respecting geolocation
     * and settings.
     */
    internal fun getLegalRule(): LegalRule {
        // Precedence is fixed: GDPR for all countries, then GDPR for a listed country, then NONE
        // if disabled by consent, then GPP for US with a USP string, then USP1 for all or listed
        // CCPA countries, else NONE. For example, a US device not on the GDPR list, not disabled
        // and holding a non-blank USP string gets GPP.
        if (configRepository?.getConfig()?.geoTargeting?.gdpr?.allCountries == true) {
            return LegalRule.GDPR
        } else if (configRepository?.getConfig()?.geoTargeting?.gdpr?.allCountries == false &&
            isCountryInList(true)
        ) {
            return LegalRule.GDPR
        } else if (disabledByConsent) {
            return LegalRule.NONE
        } else if (isInUsRegion()) {
            return LegalRule.GPP
        } else if (configRepository?.getConfig()?.geoTargeting?.ccpa?.allCountries == true) {
            return LegalRule.USP1
        } else if (configRepository?.getConfig()?.geoTargeting?.ccpa?.allCountries == false &&
            isCountryInList(false)
        ) {
            return LegalRule.USP1
        } else {
            return LegalRule.NONE
        }
    }

    /**
     * Checks if the user has consented to a given legal rule.
     */
    private fun checkConsentFor(legalRule: LegalRule): Boolean {
        Logger.debug(this, "Checking consent for ${legalRule.logMessage}...")
        // Test mode skips every consent check.
        if (configuration?.isTestMode == true) {
            return true
        }

        // NONE returns disabledByConsent, so it passes only when consent disabled the SDK. GPP
        // falls back to USP1 when getGppConsent gives null, which also switches activeLegalRule to
        // USP1.
        return when (legalRule) {
            LegalRule.NONE -> disabledByConsent
            LegalRule.GDPR -> isGdprConsent()
            LegalRule.GPP -> getGppConsent() ?: isUsp1Consent()
            LegalRule.USP1 -> isUsp1Consent()
        }
    }
    /**
     * Indicates if the system is disabled by consent.
     */
    internal fun isConsentDisabled(): Boolean {
        return disabledByConsent
    }

    /**
     * Returns CCPA (US Privacy) consent status.
     */
    private fun isUsp1Consent(): Boolean {
        // This side effect records which rule actually decided the result; the envelope fetch
        // reads activeLegalRule later.
        activeLegalRule = LegalRule.USP1
        return consentService?.isUsp1Consent(preferenceStore?.getCcpaString()) ?: false
    }

    /**
     * Returns GDPR consent status.
     */
    private fun isGdprConsent(): Boolean {
        return consentService?.isGdprConsent(
            preferenceStore?.getTcfVendorConsents(),
            preferenceStore?.getTcfPurposeConsents(),
        ) ?: false
    }

    /**
     * Returns GPP consent status for the current geolocation, if available.
     */
    private fun getGppConsent(): Boolean? {
        // Null means there is no GPP answer for this location, which sends checkConsentFor to the
        // USP1 check.
        return consentService?.checkGppGeolocation(geoService?.getGeolocation())
    }

    /**
     * Checks if fetching envelope for same identifier is already in progress.
     */
    private fun isEnvelopeRequestPending(
        identifier: LRIdentifierData,
        envelopeCallback: EnvelopeCallback,
    ): Boolean {
        // Lookup and insert happen under one lock, so two concurrent calls for equal identifiers
        // cannot both get false.
        synchronized(envelopeRequestsOnHold) {
            val nextIdentifier = envelopeRequestsOnHold.keys.find { data -> data == identifier }

            // Later callers join the existing list and return true. The first caller creates the
            // list and returns false, so it goes on to run the fetch.
            if (nextIdentifier != null) {
                envelopeRequestsOnHold[nextIdentifier]?.add(envelopeCallback)
                Logger.warn(this, "Fetching envelope already in progress.")
                return true
            } else {
                envelopeRequestsOnHold[identifier] = arrayListOf(envelopeCallback)
                return false
            }
        }
    }

    /**
     * Initialize all services that are needed for initializing SDK.
     */
    private fun initServices() {

        // Every field keeps its existing instance. context!! throws if setContext was not called
        // first.
        preferenceStore = preferenceStore ?: PreferenceStore(
            PreferenceManager.getDefaultSharedPreferences(context!!),
            context?.applicationContext?.getSharedPreferences(
                "com.selmemex.ats.preferences",
                Context.MODE_PRIVATE
            ),
        )
        // In test mode LocalStorageMock is used in place of ConfigurationStorage.
        storage = storage ?: context?.let { context ->
            if (configuration?.isTestMode == true) {
                LocalStorageMock(context)
            } else {
                ConfigurationStorage(context)
            }
        }
        // The configuration id is embedded in the config base address. configuration!! holds
        // because initialize assigns configuration before calling this method.
        configRepository = configRepository ?: configuration!!.configurationId.let { configurationId ->
            val env = "https://atsod.launch.ats-host.example/$configurationId/"
            if (configuration?.isTestMode == true) {
                ConfigServiceMock(
                    ApiClient(env),
                    storage,
                    preferenceStore
                )
            } else {
                AtsSdkHolder(
                    ApiClient(env),
                    storage,
                    preferenceStore
                )
            }
        }

        geoService = geoService ?: if (configuration?.isTestMode == true) {
            GeoServiceMock(ApiClient("https://geo.privacy-host.example"))
        } else {
            GeoService(ApiClient("https://geo.privacy-host.example"))
        }

        // Receives the consent strings as read when it is first built, plus preferenceStore
        // itself; it is not rebuilt on reinitialize.
        consentService = consentService ?: ConsentService(
            preferenceStore?.getCcpaString(),
            preferenceStore?.getTcfPurposeConsents(),
            preferenceStore?.getTcfVendorConsents(),
            preferenceStore?.getUspString(),
            preferenceStore,
        )

        // Test mode uses an in-memory database.
        database = database ?: context?.let {
            AtsDatabase(context = it, createInMemory = configuration?.isTestMode == true)
        }

        consentCache = consentCache ?: ConsentCache(preferenceStore)

        // A network provider is set here only in test mode; otherwise it stays null until
        // initIdentifierService runs.
        identifierService = identifierService ?: EnvelopeProvider(
            if (configuration?.isTestMode == true) {
                IdentifierServiceMock(ApiClient(ENV_URL), configRepository, consentCache)
            } else {
                null
            },
            database,
            configRepository
        )

        // Outside test mode these stay null, leaving the choice to initDealServices.
        if (bloomFilterService == null) {
            bloomFilterService = if (configuration?.isTestMode == true) {
                DealServiceImpl(
                    BloomFilterSyncer(
                        configRepository,
                        configuration,
                        ApiClient("https://api-prod.launch.ats-host.example/bloom-filters-mobile/"),
                        context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?,
                        context?.contentResolver,
                        File(context?.filesDir?.absolutePath + "/bloom_filters/"),
                    ),
                    BloomFilterDatabase(database),
                    storage
                )
            } else {
                null
            }
        }
        dealRepository = dealRepository ?: if (configuration?.isTestMode == true) {
            DealRepositoryImpl(database)
        } else {
            null
        }

        connectivityChecker = connectivityChecker ?: ConnectivityChecker(
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?,
        )
    }

    /**
     * Indicates if an Api key is provided.
     */
    private fun hasApiKey(): Boolean {
        // Null and empty keys both count as missing.
        return configuration?.apiKey != null && configuration?.apiKey!!.isNotEmpty()
    }

    /**
     * Marks bloom filter sync as failed and reports the error to the callback.
     */
    private fun failBloomSync(message: String, callback: BloomSyncCallback?) {
        bloomFilterStatus = BloomFilterSyncStatus.ERROR
        Logger.error(this@AtsManagerHelper, message)
        callback?.onComplete(null, AtsError(message))
    }

    /**
     * Synchronizes bloom filters and indicates if they still need to be refreshed.
     */
    private suspend fun needsBloomFilterRefresh(): Boolean {
        // Without a key and with an approved placement, no sync runs and false is returned.
        if (!hasApiKey() && !isPlacementUnapproved()) {
            return false
        }
        bloomFilterService?.loadBloomFilterList()

        // Any status other than FULL, including null from a missing service, makes this return
        // true.
        bloomFilterStatus = bloomFilterService?.syncBloomFilters(
            noInternetConnection = connectivityChecker?.isConnected() == false,
        )

        if (bloomFilterStatus != BloomFilterSyncStatus.FULL) {
            return true
        }
        return false
    }

    /**
     * Fetches and validates the SDK configuration.
     */
    private suspend fun fetchConfiguration() {
        // A missing or empty id is reported through the error channel and also thrown, so the
        // loader stops here.
        if (configuration?.configurationId.isNullOrEmpty()) {
            AtsError(message = "No appId provided!").also {
                reportError(it)
            }
            throw IllegalArgumentException("No appId provided!")
        }
        val isAppIdValid = configRepository?.validateAppId() == true
        // A failed validation is tolerated while the last successful fetch is under two weeks old.
        if (!isAppIdValid && isConfigStale()) {
            val errorMessage = "Failed to validate. Provide valid appId!"
            AtsError(message = errorMessage).also {
                reportError(it)
            }
            throw IllegalArgumentException(errorMessage)
        }
        Logger.debug(this@AtsManagerHelper, "Configuration loaded.")

        if (isAppIdValid) {
            // The timestamp is written only after a successful validation, so the two-week window
            // counts from the last success.
            preferenceStore?.setLastConfigFetchTime(Calendar.getInstance().time.time.toString())
        }
        // Remote config turns logging on only when its flag is true; null turns it off.
        LogConfig.setLoggingEnabled(configRepository?.getConfig()?.isLoggingEnabled == true)
    }

    /**
     * Indicates if the stored configuration is outdated (older than two weeks).
     */
    private fun isConfigStale(): Boolean {
        val lastConfigFetchTime = preferenceStore?.getLastConfigFetchTime()
        // Fourteen days is 1,209,600,000 ms, which fits in Int. A fetch 15 days ago gives
        // 1,296,000,000 and is stale; a missing or empty time is stale too. toLong throws if the
        // stored value is not numeric.
        return lastConfigFetchTime.isNullOrEmpty() ||
                Calendar.getInstance().time.time - lastConfigFetchTime.toLong() > 1000 * 60 * 60 * 24 * 14
    }

    /**
     * Marks the SDK as ready and completes the initialization callback.
     */
    private fun markReady(lrCompletionHandlerCallback: InitCallback?) {
        // The status is set before the callback and the event, so code they trigger already sees
        // READY.
        sdkStatus = SdkStatus.READY
        Logger.debug(this, "SDK status: $sdkStatus")
        lrCompletionHandlerCallback?.onComplete(true, null)
        emitEvent(LREvent.READY)
    }

    /**
     * Completes all pending bloom filter sync callbacks with the given result.
     */
    private fun completeBloomSyncCallbacks(
        status: BloomFilterSyncStatus?,
        error: AtsError?,
    ) {
        // The list is copied and cleared before any callback runs, so a callback that calls
        // syncBloomFilters again starts a new sync instead of joining the one finishing.
        val callbacks = pendingSyncCallbacks.toList()
        pendingSyncCallbacks.clear()
        callbacks.forEach {
            it?.onComplete(status, error)
        }
    }

    /**
     * Completes all envelope callbacks waiting for the given identifier.
     *
     * @param identityData - Identifier that was used for fetching an envelope.
     */
    private fun completeEnvelopeRequests(
        envelope: Envelope?,
        error: AtsError?,
        identityData: LRIdentifierData,
    ) {
        // The entry is removed before callbacks run, so a callback that asks for the same
        // identifier again starts a fresh fetch.
        synchronized(envelopeRequestsOnHold) {
            val value = envelopeRequestsOnHold[identityData]
            envelopeRequestsOnHold.remove(identityData)

            value?.forEach {
                it.onComplete(envelope, error)
                // The approval warning is logged once for each waiting callback.
                if (configRepository?.getConfig()
                        ?.isPlacementApproved == false
                ) {
                    Logger.warn(
                        this,
                        "Placement is not approved yet. Returned envelope is not functional and it's for test purposes only.",
                    )
                }
            }
        }
    }

    /**
     * Fetch Envelope using provided identifier.
     */
    internal fun getEnvelope(
        id: LRIdentifierData,
        callback: EnvelopeCallback,
    ) {
        // The pending check comes first, so even requests that fail below are registered and then
        // completed through the shared map. A duplicate arriving meanwhile just waits.
        if (isEnvelopeRequestPending(id, callback)) {
            return
        }

        if (sdkStatus != SdkStatus.READY) {
            val msg = "Unable to get the envelope for identifier. SDK is not initialized."
            Logger.error(this@AtsManagerHelper, msg)
            completeEnvelopeRequests(
                null,
                error = AtsError(msg),
                identityData = id,
            )
            return
        }
        // An invalid identifier fails every callback waiting on it with the validation error.
        val result = id.isValid()
        if (!result.isValid) {
            Logger.error(this@AtsManagerHelper, result.error?.message)
            completeEnvelopeRequests(
                null,
                error = result.error,
                identityData = id,
            )
            return
        }
        // Starts on Main; GetEnvelopeAction moves the consent check to IO.
        envelopeJob = CoroutineScope(Dispatchers.Main).launch {
            with(GetEnvelopeAction(id)) { invoke() }
        }
    }

    /**
     * Call workflow that will fetch envelope for provided identifiers.
     */
    internal fun fetchEnvelopeForIdentifiers(
        identifier: HashMap<String, String?>,
        identifierId: Int,
        identifierData: LRIdentifierData,
    ) {
        // An empty map fails all waiters for identifierData immediately.
        if (identifier.isEmpty()) {
            Logger.error(this@AtsManagerHelper, "All identifiers provided are null or empty")
            completeEnvelopeRequests(
                null,
                error = AtsError("All identifiers provided are null or empty"),
                identityData = identifierData,
            )
            return
        }
        // identifierJob holds only the most recent fetch of this kind.
        identifierJob = CoroutineScope(Dispatchers.Main).launch {
            with(GetEnvelopeForIdentifierAction(identifierData, identifier, identifierId)) { invoke() }
        }
    }

    /**
     * Reports an error asynchronously.
     *
     * @param error - AtsError that users will receive.
     */
    private fun reportError(error: AtsError) {
        // The action is launched and not awaited, so callers such as fetchConfiguration throw
        // before the error is dispatched.
        CoroutineScope(Dispatchers.Main).launch {
            with(DispatchErrorAction(error)) { invoke() }
        }
    }

    /**
     * Emits event to the top level callback.
     *
     * @param event - LREvent that users will receive.
     */
    private fun emitEvent(event: LREvent) {
        // Not awaited either; events may reach listeners after later state changes.
        CoroutineScope(Dispatchers.Main).launch {
            with(DispatchEventAction(event)) { invoke() }
        }
    }

    /**
     * Returns current status of the AtsManager.
     */
    internal fun getStatus(): SdkStatus {
        return sdkStatus
    }

    fun isPaused(): Boolean {
        return paused
    }

    /**
     * paused is only stored and read back here.
     */
    fun setPaused(status: Boolean) {
        paused = status
    }

    fun getContext(): Context? {
        return context
    }

    /**
     * Must be set before initialize; the object keeps the given Context for as long as the process
     * lives.
     */
    fun setContext(context: Context?) {
        this.context = context
    }

    /**
     * Affects getLegalRule and checkConsentFor(NONE) from the next envelope request on.
     */
    fun setConsentDisabled(disabled: Boolean) {
        disabledByConsent = disabled
    }

    /** The object itself, as the coroutines of this package name it. */
    val instance: AtsManagerHelper get() = this

    // The names the actions and coroutines of this package call.
    internal fun setSdkStatus(status: SdkStatus) { sdkStatus = status }
    /**
     * Thin wrappers that expose private members to the action classes below.
     */
    internal fun retrieveSdkStatus(): SdkStatus = sdkStatus
    internal fun emitEventOf(event: LREvent) = emitEvent(event)
    internal fun retrieveConfiguration(): LRAtsConfiguration? = configuration
    internal fun retrieveConfigService(): AtsSdkHolder? = configRepository
    internal fun retrieveDeviceStorage(): ConfigurationStorage? = storage
    internal fun retrieveBloomFilterService(): BloomFilterService? = bloomFilterService
    internal fun retrieveDatabase(): AtsDatabase? = database
    internal fun getDatabase(): AtsDatabase? = database
    internal fun retrieveDealRepository(): DealRepository? = dealRepository
    internal fun retrieveIdentifierService(): EnvelopeProvider? = identifierService
    internal fun getIdentifierService(): EnvelopeProvider? = identifierService
    internal fun getGeoService(): GeoService? = geoService
    internal fun getHelper(): SdkHelper = helper
    internal fun getActiveLegalRule(): LegalRule? = activeLegalRule
    internal fun setLegalRule(legalRule: LegalRule) { activeLegalRule = legalRule }
    internal fun hasConsentFor(legalRule: LegalRule): Boolean = checkConsentFor(legalRule)
    internal suspend fun checkCountryAtsEnabled(): Boolean = isCountryAtsEnabled()
    internal fun runInitIdentifierService() = initIdentifierService()
    internal fun runInitDealServices() = initDealServices()
    internal suspend fun runFetchConfiguration() = fetchConfiguration()
    internal fun cancelAllJobs() = cancelJobs()
    internal fun notifyInitComplete(callback: InitCallback?) = markReady(callback)
    internal fun notifyEnvelopeComplete(envelope: Envelope?, error: AtsError?, data: LRIdentifierData) =
        completeEnvelopeRequests(envelope, error, data)
    internal suspend fun checkBloomFilterRefresh(): Boolean = needsBloomFilterRefresh()
    /**
     * The deal sync still updates the status and emits its event; this wrapper only reports
     * whether the result was FULL.
     */
    internal suspend fun checkFullSyncNeeded(): Boolean = checkDealIdStatusChanged() == DealIDStatus.FULL
    internal fun checkApiKey(): Boolean = hasApiKey()
    /**
     * Finishes every queued sync callback with the given status and no error.
     */
    internal fun finishBloomSync(status: BloomFilterSyncStatus?) = completeBloomSyncCallbacks(status, null)
}

/** Manager is how the actions below name the helper. */
private typealias Manager = AtsManagerHelper

/**
 * Exceptions from fetchConfiguration, such as a missing or invalid id, reach the caller.
 */
class LoadSdkConfigurationAction {
    suspend operator fun invoke() {
        Manager.runFetchConfiguration()
    }
}

/**
 * Removes every stored envelope through the database, on IO.
 */
class DeleteAllIdentifiersAction {

    class DeleteAllIdentifiersInnerAction {
        suspend operator fun invoke() {
            Manager.getDatabase()?.clearEnvelopes()
        }
    }

    /**
     * Declared as a CoroutineScope extension, so callers run it with with(action) { invoke() }
     * inside a scope.
     */
    suspend operator fun CoroutineScope.invoke() {
        withContext(Dispatchers.IO) {
            DeleteAllIdentifiersInnerAction().invoke()
        }
    }
}

class DispatchEventAction(private val event: LREvent) {
    suspend operator fun CoroutineScope.invoke() {
        Manager.getDefaultCallback()
    }
}

class DispatchErrorAction(private val error: AtsError) {
    suspend operator fun CoroutineScope.invoke() {
        Manager.getDefaultCallback()
    }
}

/**
 * Entry action for one envelope request; its nested action holds all the failure handling.
 */
class GetEnvelopeAction(private val data: LRIdentifierData) {

    class GetEnvelopeConsentCheckAction(private val data: LRIdentifierData) {
        suspend operator fun CoroutineScope.invoke() {
            val unknownError = "Unknown error occurred!"
            try {
                // The country check runs before consent; an offline device or a non-listed country
                // ends here with an error to the waiters.
                if (!Manager.checkCountryAtsEnabled()) {
                    throw IllegalArgumentException("Device country is not enabled in ATS placement.")
                }
                // The rule is stored before the consent check because isUsp1Consent may replace
                // it, and the fetch later reads the final value.
                val legalRule = Manager.getLegalRule()
                Manager.setLegalRule(legalRule)
                val isConsentPresent = Manager.hasConsentFor(legalRule)
                Logger.debug(this, "Consent present: $isConsentPresent")
                if (isConsentPresent) {
                    // The numeric argument is the identifier type code.
                    when (data) {
                        is LREmailIdentifier -> {
                            // Empty hashes become null, so getOrFetchEnvelope gets null for them.
                            // Phone and custom values are passed unchanged.
                            val sha1: String? = data.sha1.takeIf { it?.isNotEmpty() == true }
                            val sha256: String? = data.sha256.takeIf { it?.isNotEmpty() == true }
                            val md5: String? = data.md5.takeIf { it?.isNotEmpty() == true }
                            Manager.fetchEnvelopeForIdentifiers(
                                hashMapOf("SHA-1" to sha1, "SHA-256" to sha256, "MD5" to md5),
                                4,
                                data
                            )
                        }
                        is LRPhoneIdentifier -> {
                            val sha1: String? = data.sha1
                            Manager.fetchEnvelopeForIdentifiers(
                                hashMapOf("SHA-1" to sha1),
                                11,
                                data
                            )
                        }
                        is LRCustomIdentifier -> {
                            val customId = data.customId
                            Manager.fetchEnvelopeForIdentifiers(
                                hashMapOf("CustomId" to customId),
                                15,
                                data
                            )
                        }
                    }
                } else {
                    throw IllegalArgumentException("No consent provided by user!")
                }
            } catch (canceled: CancellationException) {
                Logger.debug(this, "Consent check has been canceled.")
            } catch (ex: IllegalArgumentException) {
                Logger.error(this, ex.localizedMessage)
                Manager.notifyEnvelopeComplete(null, AtsError(ex.localizedMessage ?: unknownError), data)
            } catch (ex: Exception) {
                Logger.error(this, ex.localizedMessage)
                Manager.notifyEnvelopeComplete(null, AtsError(ex.localizedMessage ?: unknownError), data)
            }
        }
    }

    /**
     * Moves the whole consent check and identifier dispatch off the main thread.
     */
    suspend operator fun CoroutineScope.invoke() {
        withContext(Dispatchers.IO) {
            with(GetEnvelopeConsentCheckAction(data)) { invoke() }
        }
    }
}

class AddLifecycleListenerAction {
    suspend operator fun CoroutineScope.invoke() {
        // Removing the observer before adding it again keeps a single registration across repeated
        // initialize calls, and the re-added observer is brought up to the current lifecycle
        // state.
        ProcessLifecycleOwner.get().lifecycle.apply {
            removeObserver(Manager.getHelper())
            addObserver(Manager.getHelper())
        }
    }
}

class GetEnvelopeForIdentifierAction(
    private val data: LRIdentifierData,
    private val identifiers: HashMap<String, String?>,
    private val type: Int,
) {
    /**
     * The result is written into the ObjectRef because invoke returns nothing; the caller reads it
     * after withContext returns.
     */
    class GetEnvelopeForIdentifierFetchAction(
        private val result: Ref.ObjectRef<Envelope>,
        private val identifiers: HashMap<String, String?>,
        private val type: Int,
    ) {
        suspend operator fun invoke() {

            Manager.getIdentifierService()?.let { identifierService ->
                val activeRule = Manager.getActiveLegalRule()
                val geolocation = Manager.getGeoService()?.getGeolocation()
                // An absent context gives an empty package name, so the string becomes just "//".
                val bundle = Manager.getContext()?.packageName ?: ""
                val bundleString = "//$bundle"
                // The keys match those built in GetEnvelopeConsentCheckAction, and absent keys
                // give null. For example, a phone request passes only SHA-1, with SHA-256, MD5 and
                // CustomId as null.
                result.element = identifierService
                    .getOrFetchEnvelope(
                        identifiers["SHA-1"],
                        identifiers["SHA-256"],
                        identifiers["MD5"],
                        identifiers["CustomId"],
                        type,
                        activeRule,
                        geolocation,
                        bundleString
                    )
            }
        }
    }

    suspend operator fun CoroutineScope.invoke() {
        try {
            // The reference starts empty; a missing identifier service leaves it null.
            val result = Ref.ObjectRef<Envelope>()
            withContext(Dispatchers.IO) {
                GetEnvelopeForIdentifierFetchAction(result, identifiers, type).invoke()
            }
            // A null envelope counts as a failure, and every waiter gets the generic error.
            result.element?.let { envelope ->
                Manager.notifyEnvelopeComplete(envelope, null, data)
            } ?: kotlin.run {
                Manager.notifyEnvelopeComplete(null, AtsError("Unable to get the envelope for identifier."), data)
            }
        } catch (canceled: CancellationException) {
            // A cancelled fetch is logged and its waiters are completed with an error.
            Logger.debug(this, "Fetching envelope has been canceled.")
            Manager.notifyEnvelopeComplete(null, AtsError("Fetching envelope has been canceled."), data)
        } catch (ex: Exception) {
            // Other exceptions are reported to every waiter, with the exception message appended.
            Manager.notifyEnvelopeComplete(null, AtsError("Error occurred while getting the envelope: ${ex.message}"), data)
        }
    }
}
