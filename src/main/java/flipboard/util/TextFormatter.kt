package flipboard.util

import ads.formatTopicHeader

/** A topic's title as the headers and tiles show it: the older name of [formatTopicHeader] ("# " before the title). */
object TextFormatter {
    @JvmStatic
    fun format(text: CharSequence): CharSequence = text.formatTopicHeader()
}
