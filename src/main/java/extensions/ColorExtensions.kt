package extensions

import android.graphics.Color

/** The colour this text names ("#RRGGBB", "#AARRGGBB" or a colour name), or null when it names none. */
fun String.parseColor(): Int? = try {
    Color.parseColor(this)
} catch (e: IllegalArgumentException) {
    null
} catch (e: IndexOutOfBoundsException) {
    null
}
