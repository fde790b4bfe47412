package flipboard.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * An item's page as the reader view shows it: [payload] holds the article [Payload.document]
 * that the reader page renders.
 */
@Parcelize
data class ReaderDocument(val payload: Payload?) : Parcelable {
    @Parcelize
    data class Payload(val document: String?) : Parcelable
}
