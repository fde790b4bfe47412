package util

import android.content.Context
import app.util2.DisplayUtils

/** This many dp in pixels on the screen of [context]. */
fun Int.toPixels(context: Context): Int = DisplayUtils.dpToPx(context, toFloat())
