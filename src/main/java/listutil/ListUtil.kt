package listutil

/** True when both lists hold the same items (by equals), in any order and counting repeats. */
fun <T> hasSameItems(first: List<T>, second: List<T>): Boolean =
    first.size == second.size && first.groupingBy { it }.eachCount() == second.groupingBy { it }.eachCount()
