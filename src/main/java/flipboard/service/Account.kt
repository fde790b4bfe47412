package flipboard.service

import app.json.JsonHelper
import flipboard.model.UserService

/**
 * One service account (flipboard, a social network) linked to a user: what the server lists for
 * it (userService), the row id it is stored under in the accounts table, and local metadata.
 * Accounts are keyed "service:userid".
 */
class Account(val user: UserSession, userService: UserService) : flipboard.model.ContentDrawerListItem {

    /** A row of the service pages: the account of its service. */
    override fun getItemType(): Int = flipboard.model.ContentDrawerListItem.TYPE_SERVICE

    /**
     * An account read from the current row of the accounts table.
     */
    constructor(user: UserSession, row: DatabaseHandler) : this(
        user,
        JsonHelper.fromJson(row.getString("descriptor"), UserService::class.java) ?: UserService(),
    ) {
        id = row.getLong("id")
        meta = JsonHelper.fromJson(row.getString("metaData"), Meta::class.java) ?: Meta()
    }

    var userService: UserService = userService
        private set

    /** The cookies the service gave this account, set in the web views for their domains. */
    val cookies: List<flipboard.model.Cookie>? get() = userService.cookies

    /**
     * The row id in the accounts table; -1 until the account is stored.
     */
    var id: Long = -1

    var meta: Meta = Meta()

    val service: String?
        get() = userService.service

    val key: String
        get() = userService.service + ":" + userService.userid

    val username: String?
        get() = userService.screenname

    val name: String?
        get() = userService.name

    val email: String?
        get() = userService.email

    /**
     * The address of the account's profile picture: the small one, else a bigger one.
     */
    val profileImageUrl: String?
        get() = userService.profileImage?.let { it.smallURL ?: it.mediumURL ?: it.largeURL }

    val avatarUrl: String? get() = profileImageUrl

    /** What the account's row shows: its profile picture and its name (else its user name). */
    val icon: String? get() = profileImageUrl
    val description: String? get() = name ?: username

    /**
     * Local state kept with the account; modified says it has changes not yet written.
     */
    class Meta {
        @JvmField
        var modified = false
    }

    /**
     * Two accounts are equal when the server describes them the same way.
     */
    override fun equals(other: Any?): Boolean =
        other is Account && JsonHelper.toJson(userService) == JsonHelper.toJson(other.userService)

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = "Account[$key]"
}
