/*
 * A compound view that inflates the edu_sheet layout into itself and exposes its title,
 * description and two action buttons for EduSheetBuilder to fill. It passes Flipboard_EDUSheet as
 * the default style resource to ConstraintLayout.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R

class EduSheetView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr, R.style.Flipboard_EDUSheet) {

    val titleTextView: TextView by findView(this, R.id.edu_sheet_title)
    val descriptionTextView: TextView by findView(this, R.id.edu_sheet_description)
    val actionButtonPrimary: IconButton by findView(this, R.id.edu_sheet_action_primary)
    val actionButtonSecondary: IconButton by findView(this, R.id.edu_sheet_action_secondary)

    init {
        // The layout is inflated with this view as its root, so its children, which the findView
        // properties look up by id, end up inside this view.
        LayoutInflater.from(context).inflate(R.layout.edu_sheet, this)
    }
}
