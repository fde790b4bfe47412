package util

/** Dotted app versions ("4.3.24") compared part by part as numbers. */
object VersionUtils {
    /**
     * Whether [version] is [minimum] or later. A part that is missing or not a number counts as 0,
     * so "4.3" equals "4.3.0".
     */
    @JvmStatic
    fun isAtLeast(version: String, minimum: String): Boolean {
        val parts = version.split('.').map { it.toIntOrNull() ?: 0 }
        val minimumParts = minimum.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(parts.size, minimumParts.size)) {
            val part = parts.getOrElse(i) { 0 }
            val minimumPart = minimumParts.getOrElse(i) { 0 }
            if (part != minimumPart) {
                return part > minimumPart
            }
        }
        return true
    }
}
