package util

import android.content.Context
import androidx.annotation.StringRes

/** The string of [resId], or null for the id 0 (no string given). */
fun Context.getStringOrNull(@StringRes resId: Int): String? = if (resId == 0) null else getString(resId)
