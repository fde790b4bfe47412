package mastodonmodel

/** The steps of connecting a Mastodon account. */
enum class MastodonScreen { ACCOUNT_CONFIRMATION, SIGN_UP_INFORMATION, ENTER_INSTANCE }

enum class MastodonError { NONE, CONNECTION, NO_INSTANCE, UNKNOWN }

/** The state of the connect flow: its step, the instance chosen, whether a check runs and what went wrong. */
data class MastodonConnectState(
    val screen: MastodonScreen,
    val instance: String? = null,
    val loading: Boolean = false,
    val error: MastodonError = MastodonError.NONE,
)
