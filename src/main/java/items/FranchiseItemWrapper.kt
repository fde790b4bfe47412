package items

/**
 * A franchise: a group of stories from one source shown under its title ([displayTitle]).
 */
class FranchiseItemWrapper<T>(
    core: ValidCore<T>,
    val displayTitle: String,
) : ValidItem<T>(TYPE_FRANCHISE, core) {
    companion object {
        const val TYPE_FRANCHISE = "franchise"
    }
}
