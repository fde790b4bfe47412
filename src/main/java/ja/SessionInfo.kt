package ja

/** A session's link: the topic it points to, with the link's properties (the app's Branch info). */
typealias SessionInfo = branch.BranchProvider.BranchInfo

/** The properties of a deep link (its key and value). */
typealias SessionProperties = com.flipboard.data.models.BranchProperties
