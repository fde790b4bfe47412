/*
 * Lists the notification kinds. Each constant's SerializedName gives the JSON string Gson maps to
 * it, so a value of "followYou" becomes TYPE_FOLLOW_YOU and the reverse on writing.
 */
package notification

import com.google.gson.annotations.SerializedName

enum class NotificationType {
    @SerializedName("acceptedYourInvite")
    TYPE_ACCEPTED_YOUR_INVITE,
    @SerializedName("addedPost")
    TYPE_ADD,
    @SerializedName("comment")
    TYPE_COMMENT,
    @SerializedName("follow")
    TYPE_FOLLOW,
    @SerializedName("followYou")
    TYPE_FOLLOW_YOU,
    @SerializedName("inviteToFlipboard")
    TYPE_INVITE_ACCEPT,
    @SerializedName("like")
    TYPE_LIKE,
    @SerializedName("milestone")
    MILESTONE,
    @SerializedName("stats")
    STATS,
    @SerializedName("retweet")
    TYPE_RETWEET
}
