package metrics

/** The label beside a count of this metric type: the type, in the singular for a count of one ("followers" -> "follower"). */
fun String.toCountLabel(count: Int): String = if (count == 1 && length > 1 && endsWith("s")) dropLast(1) else this
