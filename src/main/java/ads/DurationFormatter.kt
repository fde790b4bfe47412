package ads

import android.text.format.DateUtils

/** A media length as a player shows it: 95 seconds give "01:35", 3725 give "1:02:05". */
object DurationFormatter {
    fun format(seconds: Long): String = DateUtils.formatElapsedTime(seconds)
}
