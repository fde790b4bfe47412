package envelopes

import ats.helper.AtsSdkHolder
import com.selmemex.ats.database.AtsDatabase
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.EnvelopeData
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import logging.Logger
import util.Status
import java.util.Calendar

/**
 * Responsible for retrieving the envelopes for the current user.
 * In case the current user does not have a usable envelope, it fetches a new
 * one through the network provider.
 */
internal open class EnvelopeProvider constructor(
    var networkProvider: EnvelopeNetworkSource?,
    private val database: AtsDatabase?,
    private val configurationProvider: AtsSdkHolder?
) {

    /**
     * Checks whether more than the minimum refresh time has passed since the last refresh.
     */
    private fun isRefreshDue(envelopeData: EnvelopeData): Boolean {
        val now = Calendar.getInstance().timeInMillis
        val refreshTime = envelopeData.lastRefreshTime
        // A missing lastRefreshTime never counts as due, so that data is returned as stored.
        return if (refreshTime != null) {
            val sinceTime = now - refreshTime
            val minimumRefreshTime =
                configurationProvider?.configuration()?.envelope?.minimumRefreshTime ?: Status.minimumRefreshTime
            // The comparison is strict. With a minimum of 3600000 ms and a refresh exactly 3600000
            // ms ago, no refresh is due yet.
            sinceTime > minimumRefreshTime

        } else {
            false
        }
    }

    /**
     * Saves the given envelope in database and returns it.
     * Returns null when there is no envelope.
     */
    private suspend fun generateNewEnvelope(envelope: Envelope?): Envelope? {
        // A null envelope is not stored, so a failed fetch leaves the database as it is.
        if (envelope == null) return null
        insertEnvelope(envelope)
        return envelope
    }

    /**
     * Loads the envelope data stored on the disk, if any.
     */
    private suspend fun loadEnvelopeData(): EnvelopeData? {
        // A null database yields null, so every call then goes to the network.
        return database?.load()
    }

    /**
     * Retrieves the envelope from the disk if it was fetched before.
     * Expired envelopes are deleted and fetched again, envelopes past the
     * minimum refresh time are refreshed through the network.
     * In case there was no envelope previously fetched for the current user
     * it fetches a new one from the network and saves it.
     * @return the envelope of the current user
     */
    open suspend fun getOrFetchEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        it: Int,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ): Envelope? {

        val envelopeData = loadEnvelopeData()
        if (envelopeData != null) {
            // This is built from the stored fields and is returned as is unless a refresh or new
            // request replaces it.
            var refreshedEnvelopes = Envelope(
                envelopeData.envelope,
                envelopeData.envelope24,
                envelopeData.envelope25
            )
            // Expiry is checked before the refresh time, so an expired envelope is always fetched
            // again in full and never refreshed.
            if (isExpired(envelopeData)) {
                // old data was retrieved from the database but it has expired so the data should be
                // deleted completely and fetched again
                deleteEnvelope(envelopeData.id)
                val envelopes = requestEnvelope(
                    sha1 = sha1,
                    sha256 = sha256,
                    md5 = md5,
                    customId = customId,
                    it = it,
                    legalRule = legalRule,
                    geolocation = geolocation,
                    applicationId = applicationId
                )
                return generateNewEnvelope(envelope = envelopes)
            } else if (isRefreshDue(envelopeData)) {
                //check if its time to refresh the envelope data
                val refreshed = refreshEnvelope(
                    envelope = refreshedEnvelopes,
                    legalRule = legalRule,
                    geolocation = geolocation,
                    applicationId = applicationId
                )
                if (refreshed != null) {
                    updateStoredEnvelope(
                        envelopeToUpdate = envelopeData,
                        envelope = refreshed
                    )
                    refreshedEnvelopes = refreshed
                } else {
                    // When the refresh yields null, a full request is tried. If that also yields
                    // null, the stored envelope is returned unchanged.
                    val newEnvelopes = requestEnvelope(
                        sha1 = sha1,
                        sha256 = sha256,
                        md5 = md5,
                        customId = customId,
                        it = it,
                        legalRule = legalRule,
                        geolocation = geolocation,
                        applicationId = applicationId
                    )
                    if (newEnvelopes != null) {
                        deleteEnvelope(envelopeData.id)
                        insertEnvelope(newEnvelopes)
                        refreshedEnvelopes = newEnvelopes
                    }
                }
                return refreshedEnvelopes
            } else {
                // Data that is neither expired nor due for refresh is returned without any network
                // call.
                Logger.log(this, "Envelope is up to date: $envelopeData")
                return refreshedEnvelopes
            }
        } else {
            // there were no stored envelopes on the disk and should fetch from the API
            val envelope = requestEnvelope(
                sha1 = sha1,
                sha256 = sha256,
                md5 = md5,
                customId = customId,
                it = it,
                legalRule = legalRule,
                geolocation = geolocation,
                applicationId = applicationId
            )
            return generateNewEnvelope(envelope = envelope)
        }
    }

    /**
     * Requests a new envelope through the network provider.
     * @return the new envelope
     */
    private suspend fun requestEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        it: Int,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ): Envelope? {
        // A null network provider yields null, which callers handle like a failed fetch.
        return networkProvider?.fetchEnvelope(
            sha1,
            sha256,
            md5,
            customId,
            it,
            legalRule,
            geolocation,
            applicationId
        )
    }

    /**
     * Checks if the cached stored data is already past the expiration time
     * that was configured earlier.
     * @param envelopeData previously stored data that should be checked for expiration
     * @return true if past the expiration time, otherwise false
     */
    private fun isExpired(envelopeData: EnvelopeData): Boolean {
        // get the expiration time in milli seconds from which point in time the data should be expired
        val expirationTime =
            configurationProvider?.configuration()?.envelope?.expirationTime ?: Status.expirationTime
        // A missing createdAt never counts as expired; such data falls through to the refresh
        // check instead.
        return envelopeData.createdAt?.let {
            val now = Calendar.getInstance().timeInMillis
            // if exp time is already past, return true
            now - it > expirationTime
        } ?: false// if there is not any expiration, data should be renewed with the refresh time / minimumRefreshTime
    }

    /**
     * Asks the network provider to refresh the given envelope.
     * @param envelope envelope that should be refreshed
     * @return refreshed envelope
     */
    private suspend fun refreshEnvelope(
        envelope: Envelope?,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ): Envelope? {
        return networkProvider?.refreshEnvelope(
            envelope,
            legalRule,
            geolocation,
            applicationId
        )
    }

    /**
     * Saves the envelope in the database.
     * @param envelope the envelope to be saved on disk
     */
    private suspend fun insertEnvelope(
        envelope: Envelope?
    ) {
        // Both timestamps start at the same moment, so the expiry and refresh intervals are both
        // measured from insertion.
        val now = Calendar.getInstance().timeInMillis
        val envelopeData = EnvelopeData(
            userId = null,
            envelope = envelope?.envelope,
            envelope24 = envelope?.envelope24,
            envelope25 = envelope?.envelope25,
            createdAt = now,
            lastRefreshTime = now
        )
        database?.insert(envelopeData)
    }

    private suspend fun updateStoredEnvelope(
        envelopeToUpdate: EnvelopeData,
        envelope: Envelope?
    ) {
        val updated = EnvelopeData(
            envelopeToUpdate.userId,
            envelope?.envelope,
            envelope?.envelope24,
            envelope?.envelope25,
            Calendar.getInstance().timeInMillis,
            envelopeToUpdate.createdAt
        )
        // The id is carried over from the stored row so the update targets that row.
        updated.id = envelopeToUpdate.id
        database?.update(updated)
    }

    /**
     * Deletes the stored envelope with the given id from the database.
     */
    private suspend fun deleteEnvelope(id: Long) {
        database?.delete(id)
    }

    /**
     * Deletes all the envelopes in database.
     */
    suspend fun clearEnvelopes() {
        database?.clear()
    }

}
