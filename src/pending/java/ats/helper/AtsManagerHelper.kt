package ats.helper

import androidx.lifecycle.ProcessLifecycleOwner
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRCustomIdentifier
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LRPhoneIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class AtsManagerHelper {

    class LoadSdkConfigurationAction {
        suspend operator fun invoke() {
            Manager.runFetchConfiguration()
        }
    }

    class DeleteAllIdentifiersAction {

        class DeleteAllIdentifiersInnerAction {
            suspend operator fun invoke() {
                Manager.getDatabase()?.clearEnvelopes()
            }
        }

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

    class GetEnvelopeAction(private val data: LRIdentifierData) {

        class GetEnvelopeConsentCheckAction(private val data: LRIdentifierData) {
            suspend operator fun CoroutineScope.invoke() {
                val unknownError = "Unknown error occurred!"
                try {
                    // A disabled country fails before consent is read and goes through the
                    // IllegalArgumentException handler below.
                    if (!Manager.checkCountryAtsEnabled()) {
                        throw IllegalArgumentException("Device country is not enabled in ATS placement.")
                    }
                    val legalRule = Manager.getLegalRule()
                    // The rule is stored before the consent check, so it is recorded even when
                    // consent turns out to be missing.
                    Manager.setLegalRule(legalRule)
                    val isConsentPresent = Manager.hasConsentFor(legalRule)
                    Logger.debug(this, "Consent present: $isConsentPresent")
                    if (isConsentPresent) {
                        // The numeric argument is the identifier type code.
                        when (data) {
                            is LREmailIdentifier -> {
                                // Empty hashes become null, so an empty string is treated the same
                                // as an absent hash.
                                val sha1: String? = data.sha1.takeIf { it?.isNotEmpty() == true }
                                val sha256: String? = data.sha256.takeIf { it?.isNotEmpty() == true }
                                val md5: String? = data.md5.takeIf { it?.isNotEmpty() == true }
                                // Map keys must match the lookups in
                                // GetEnvelopeForIdentifierFetchAction; a missing key reads as null
                                // there.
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
                    // A null message falls back to the fixed unknown-error text, so the callback
                    // always receives an error message.
                    Logger.error(this, ex.localizedMessage)
                    Manager.notifyEnvelopeComplete(null, AtsError(ex.localizedMessage ?: unknownError), data)
                } catch (ex: Exception) {
                    Logger.error(this, ex.localizedMessage)
                    Manager.notifyEnvelopeComplete(null, AtsError(ex.localizedMessage ?: unknownError), data)
                }
            }
        }

        suspend operator fun CoroutineScope.invoke() {
            withContext(Dispatchers.IO) {
                with(GetEnvelopeConsentCheckAction(data)) { invoke() }
            }
        }
    }

    class AddLifecycleListenerAction {
        suspend operator fun CoroutineScope.invoke() {
            ProcessLifecycleOwner.get().lifecycle.apply {
                // Removing first means repeated calls leave one registration, and re-adding
                // replays lifecycle events up to the current state.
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
        class GetEnvelopeForIdentifierFetchAction(
            private val result: Ref.ObjectRef<Envelope>,
            private val identifiers: HashMap<String, String?>,
            private val type: Int,
        ) {
            suspend operator fun invoke() {

                // With no identifier service nothing is fetched, so the result stays null and the
                // caller reports an error.
                Manager.getIdentifierService()?.let { identifierService ->
                    val activeRule = Manager.getActiveLegalRule()
                    val geolocation = Manager.getGeoService()?.getGeolocation()
                    val bundle = Manager.getContext()?.packageName ?: ""
                    // Package "com.example.app" gives "//com.example.app"; with no context the
                    // value is just "//".
                    val bundleString = "//$bundle"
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
                // The reference carries the envelope out of the IO block; it stays null if nothing
                // was fetched.
                val result = Ref.ObjectRef<Envelope>()
                withContext(Dispatchers.IO) {
                    GetEnvelopeForIdentifierFetchAction(result, identifiers, type).invoke()
                }
                // A null envelope is reported as a failure, so every completed run ends in exactly
                // one callback.
                result.element?.let { envelope ->
                    Manager.notifyEnvelopeComplete(envelope, null, data)
                } ?: kotlin.run {
                    Manager.notifyEnvelopeComplete(null, AtsError("Unable to get the envelope for identifier."), data)
                }
            } catch (canceled: CancellationException) {
                // A cancelled fetch is only logged, with no completion callback.
                Logger.debug(this, "Fetching envelope has been canceled.")
            } catch (ex: Exception) {
                Manager.notifyEnvelopeComplete(null, AtsError("Error occurred while getting the envelope: ${ex.message}"), data)
            }
        }
    }
}
