package flipboard.gui.board

import android.view.View
import flipboard.core.R

/** The board creator's "could not load" message with its retry button, which runs [retry]. */
class LoadingFailedViewHolder(private val view: View, retry: () -> Unit) {
    init {
        view.findViewById<View>(R.id.loading_failed_retry)!!.setOnClickListener { retry() }
    }

    fun showFailure() {
        view.visibility = View.VISIBLE
    }

    fun hideFailure() {
        view.visibility = View.GONE
    }
}
