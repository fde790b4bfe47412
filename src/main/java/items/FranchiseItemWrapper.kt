package items

/**
 * A franchise: a group of stories from one source shown under its title ([displayTitle]); [service]
 * is the service that source belongs to.
 */
class FranchiseItemWrapper<T>(
    core: ValidCore<T>,
    val displayTitle: String,
    val items: List<ValidItem<T>>,
) : ValidItem<T>(TYPE_FRANCHISE, core) {
    companion object {
        const val TYPE_FRANCHISE = "franchise"
    }
}
