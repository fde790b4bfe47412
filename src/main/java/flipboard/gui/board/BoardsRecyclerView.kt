package flipboard.gui.board

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util2.resolveAttrData
import flipboard.core.R
import flipboard.model.TopicInfo

/**
 * The board creator's list: topics and boards to make a board from, under headers, ending with the
 * row that makes a board of the user's own. A tap on any row but a header goes to [setOnBoardClick]'s
 * listener.
 */
class BoardsRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /** A header over the rows below it; [related] marks the search results that only relate to the query. */
    class HeaderInfo(title: String, val related: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /** The row that makes a board of the user's own, its title in the colour of [textColorAttr]. */
    class CustomBoardInfo(title: String, val textColorAttr: Int = R.attr.textPrimary) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /** A topic found by a search; [related] when it only relates to the query. */
    class SearchResultTopicInfo(val related: Boolean) : TopicInfo()

    private var boards: List<TopicInfo> = emptyList()
    private var onBoardClick: ((TopicInfo) -> Unit)? = null

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = BoardsAdapter()
    }

    fun setOnBoardClick(listener: (TopicInfo) -> Unit) {
        onBoardClick = listener
    }

    fun setBoards(boards: List<TopicInfo>) {
        this.boards = boards
        adapter?.notifyDataSetChanged()
    }

    private inner class BoardsAdapter : Adapter<ViewHolder>() {
        override fun getItemCount(): Int = boards.size

        override fun getItemViewType(position: Int): Int = if (boards[position] is HeaderInfo) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layout = if (viewType == 1) R.layout.boards_list_header else R.layout.boards_list_row
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            view.tag = (view as TextView).textColors
            return object : ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val board = boards[position]
            (holder.itemView as TextView).apply {
                text = board.title
                if (board is CustomBoardInfo) setTextColor(resolveAttrData(context, board.textColorAttr))
                else (tag as? ColorStateList)?.let { setTextColor(it) }
            }
            holder.itemView.setOnClickListener(if (board is HeaderInfo) null else ({ onBoardClick?.invoke(board) }))
        }
    }
}
