package app.briefing.items

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.service.AdRuntime

/**
 * Holds a video ad row: the ad's video view is moved into this row's container.
 */
class ItemInfo(context: Context) : ListViewHolder(FrameLayout(context).apply {
    layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {
    private val container = itemView as FrameLayout

    fun bind(adHolder: AdRuntime.AdHolder) {
        val videoView = adHolder.videoView ?: return
        (videoView.parent as? ViewGroup)?.removeView(videoView)
        container.removeAllViews()
        container.addView(videoView)
    }
}
