package flipboard.gui

import android.content.Context
import android.util.AttributeSet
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
}
