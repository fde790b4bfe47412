package app.util2

import java.security.MessageDigest

object Hashing {
    /** The SHA-1 of the UTF-8 bytes of [s], as 40 lowercase hex digits. */
    @JvmStatic
    fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
