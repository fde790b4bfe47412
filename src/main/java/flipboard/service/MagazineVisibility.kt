/*
 * Maps the two magazine visibility settings to the string each is serialized as through Gson and
 * returned by toString.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

enum class MagazineVisibility(val key: String) {
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private");

    override fun toString(): String = key
}
