package drawer

/**
 * What the table-of-contents drawer lists: which sections ([Filter]), from which source
 * ([SourceType]), collapsed or open, under which title. A screen with a drawer holds this state
 * in its [FilterView].
 */
object DrawerFilters {
    enum class Filter { ALL }

    enum class SourceType { USER_DEFINED }

    interface FilterView {
        var filter: Filter
        var isCollapsed: Boolean
        var title: CharSequence
        var sourceType: SourceType
    }
}
