package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/**
 * The app's busy spinner: an indeterminate [ProgressBar]. The three-argument form takes a style
 * resource (e.g. android.R.style.Widget_Holo_Light_ProgressBar_Large).
 */
open class FLBusyView : ProgressBar {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleRes: Int) : super(context, attrs, 0, defStyleRes)

    init {
        isIndeterminate = true
    }

    /**
     * Shows how much of a download is done, from 0 to 1: the spinner turns into a determinate
     * indicator at that share of its max, and shows again if it was hidden.
     */
    fun setProgressPercent(percent: Float) {
        isIndeterminate = false
        progress = (percent * max).toInt()
        visibility = View.VISIBLE
    }
}
