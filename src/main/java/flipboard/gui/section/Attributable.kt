package flipboard.gui.section

import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import flipboard.core.R

/** The mark shown before the attribution of an item whose content quality is high. */
fun createHighContentQualityIcon(view: TextView): Drawable =
    AppCompatResources.getDrawable(view.context, R.drawable.high_content_quality_icon)!!
