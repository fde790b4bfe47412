package app.util2

import flipboard.toolbox.JavaUtil

object Hashing {
    /** The SHA-1 of [s], as 40 lowercase hex digits (the toolbox's hash). */
    @JvmStatic
    fun sha1(s: String): String = JavaUtil.sha1(s)
}
