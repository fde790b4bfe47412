package flipboard.jira.model

import app.json.JsonHelper
import com.google.gson.annotations.SerializedName

/** An issue of the issue tracker, as its REST API gives and takes it. */
class Issue(val fields: IssueFields)

class IssueFields(
    /** The files attached to the issue; null when the tracker sent none. */
    val attachments: List<Attachment>? = null,
    val project: Field? = null,
    val components: List<Field>? = null,
    val associatedProducts: List<String>? = null,
    @SerializedName("issuetype") val issueType: Field? = null,
    val reporter: Field? = null,
    val summary: String? = null,
    val description: String? = null,
)

/** A field of an issue that names another object of the tracker (project, component, type, user) by its id. */
class Field(val id: String?)

/** A file attached to an issue: its name and where its content is fetched. */
class Attachment(
    val filename: String?,
    @SerializedName("content") val jsonUrl: String?,
)

/** The tracker's answer to a created issue: the key it got. */
class IssueResponse(val id: String?, val key: String)

/** A user of the issue tracker. */
class User(private val accountId: String?, private val displayName: String?, private val avatarUrls: Map<String, String>? = null) {
    fun getAccountId(): String? = accountId
    fun getDisplayName(): String? = displayName
    /** The user's picture in each size the tracker has ("48x48", ...). */
    fun getAvatarUrls(): Map<String, String> = avatarUrls ?: emptyMap()
    /** The user as JSON, as the report screen keeps the last reporter picked. */
    override fun toString(): String = JsonHelper.toJson(this)
}
