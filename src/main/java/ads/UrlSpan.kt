package ads

import android.text.TextPaint
import android.text.style.URLSpan

/** A link span that opens [url] and draws its text in [color]. */
class UrlSpan(url: String, private val color: Int) : URLSpan(url) {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = color
    }
}
