package util

import android.graphics.drawable.Drawable
import android.widget.ImageView

/** Shows [drawable], or hides the view (GONE) when there is none. */
fun ImageView.setImageOrHide(drawable: Drawable?) {
    setImageDrawable(drawable)
    visibility = if (drawable == null) android.view.View.GONE else android.view.View.VISIBLE
}
