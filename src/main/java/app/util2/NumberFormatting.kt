package app.util2

import java.text.NumberFormat

/** Puts [number], written with the locale's digit grouping (12,345), into [format] in place of its %s. */
fun formatNumber(format: String, number: Long): String =
    String.format(format, NumberFormat.getIntegerInstance().format(number))
