package envelope

import flipboard.service.PreferencesStore
import io.reactivex.rxjava3.core.Observable

/**
 * The identity envelope an ad identity partner issued for this device, kept in the no-backup
 * preferences (it must not move to another device with a backup). Ad queries send it along.
 */
object EnvelopeRepository {
    private const val KEY_ENVELOPE_ID = "ad_identity_envelope_id"

    /** Emits the stored envelope id once, read at subscription; "" when none was issued. */
    fun envelopeIds(): Observable<String> =
        Observable.fromCallable { PreferencesStore.getNoBackupPreferences().getString(KEY_ENVELOPE_ID, null) ?: "" }
}
