package ats.helper

import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class CheckConsentCoroutine {

    /**
     * Verifies user consent and prepares the SDK for use.
     *
     * This function sets the SDK status to `LOADING`, emits the loading event, loads the configuration,
     * initializes services, and checks country compatibility and legal requirements.
     *
     * @throws IllegalArgumentException If the country is not enabled or consent is missing.
     * @throws Exception For any unexpected failure during consent validation or setup.
     */
    suspend operator fun invoke(scope: CoroutineScope) = with(AtsManagerHelper.instance) {
        // Status becomes LOADING before any work, so a second LoadSdkCoroutine call during this
        // run returns early.
        setSdkStatus(SdkStatus.LOADING)
        emitEventOf(LREvent.LOADING)
        // Runs before the configuration load below, so it sees only configuration already held.
        if (retrieveConfiguration()?.isTestMode == true) Logger.warning(
            scope, "\n" +
                    "-------------------\n" +
                    "SDK is in test mode\n" +
                    "-------------------"
        )

        /** Load SDK configuration. */
        scope.async { LoadSdkConfigurationAction()() }.await()
        // Awaited at once, so loading completes before the configuration is logged and services
        // start.
        Logger.info(scope, retrieveConfigService()?.getConfiguration().toString())

        /** Initialize identifier service. */
        runInitIdentifierService()

        /** Initialize services required for deal processing. */
        runInitDealServices()

        /** Check if the country is enabled for ATS. */
        if (!checkCountryAtsEnabled()) {
            // Exceptions thrown here are caught by LoadSdkCoroutine, which sets ERROR and reports
            // the message.
            throw IllegalArgumentException("Device country is not enabled in ATS placement.")
        }

        /** Validate legal rule and consent. */
        val legalRule = getLegalRule()
        // The rule is stored before the consent check, so it stays set even when consent is
        // missing.
        setLegalRule(legalRule)
        val consentPresent = hasConsentFor(legalRule)
        Logger.info(scope, "Consent present: $consentPresent")

        if (!consentPresent) {
            throw IllegalArgumentException("No consent provided by user!")
        }
    }
}
