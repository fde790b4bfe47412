package flipboard.item

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** An item as the detail screen gets it in its intent: what its page shows and loads. */
@Parcelize
data class ValidItem(val id: String, val title: String?, val sourceURL: String?) : Parcelable
