/*
 * Holds the attribution shown for a flip as a Parcelable data class, so it can be written to and
 * restored from a Parcel, such as inside a Bundle.
 */
package commentary2

import android.os.Parcelable

import com.flipboard.data.models.ValidSectionLink

import kotlinx.parcelize.Parcelize

@Parcelize
data class FlipAttribution(
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val authorDisplayName: String?,
    val authorAvatarUrl: String?,
    val targetMagazineTitle: String?,
    val dateCreated: Long?,
    val contextItemIsStatus: Boolean,
    val isContextItem: Boolean
): Parcelable
