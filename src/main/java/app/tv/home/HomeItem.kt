/*
 * Sealed base of home list rows, each carrying the view type that selects its holder.
 */
package app.tv.home

sealed class HomeItem(
        val viewType: TvContentAdapter.ViewType
)
