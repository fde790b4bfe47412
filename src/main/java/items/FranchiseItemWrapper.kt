package items

/**
 * A franchise: a group of stories from one source shown under its title ([displayTitle]).
 */
class FranchiseItemWrapper<T>(
    core: ValidCore<T>,
    val displayTitle: String,
) : ValidItem<T>(TYPE_FRANCHISE, core) {
    /** The item the franchise was made from (its stories are that item's items). */
    fun originalItem(): T = legacyItem

    companion object {
        const val TYPE_FRANCHISE = "franchise"
    }
}
