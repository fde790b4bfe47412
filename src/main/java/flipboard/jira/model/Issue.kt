package flipboard.jira.model

import com.google.gson.annotations.SerializedName

/** An issue of the issue tracker, as its REST API gives and takes it. */
class Issue(val fields: IssueFields)

class IssueFields(
    /** The files attached to the issue; null when the tracker sent none. */
    val attachments: List<Attachment>? = null,
)

/** A file attached to an issue: its name and where its content is fetched. */
class Attachment(
    val filename: String?,
    @SerializedName("content") val jsonUrl: String?,
)

/** The tracker's answer to a created issue: the key it got. */
class IssueResponse(val id: String?, val key: String)

/** A user of the issue tracker. */
class User(private val accountId: String?, private val displayName: String?) {
    fun getAccountId(): String? = accountId
    fun getDisplayName(): String? = displayName
}
