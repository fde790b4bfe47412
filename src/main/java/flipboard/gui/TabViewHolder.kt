/*
 * Sealed RecyclerView view holder with two variants: one wraps the view from a Presenter, the
 * other looks up a ListView inside its item view.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

sealed class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    class PresenterViewHolder(val presenter: Presenter) : TabViewHolder(presenter.getView())

    class ListViewHolder(itemView: View) : TabViewHolder(itemView) {
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)!!
    }

    companion object
}
