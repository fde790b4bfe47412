/*
 * Serializable OS descriptor whose fields default to "android" and the device SDK_INT as a string.
 */
package consent.model

import android.os.Build
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.sourcepoint.cmplibrary.data.network.model.optimized.messages.OperatingSystemInfoParam")
internal data class OperatingSystemInfoParam(
    val name: String? = "android",
    val version: String? = Build.VERSION.SDK_INT.toString(),
)
