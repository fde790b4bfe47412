package app.util2

import android.app.PendingIntent
import android.os.Build

object PendingIntentFlags {
    /** A marker object that streams put in place of a missing value and filter out again. */
    @JvmStatic
    val lock: Any = Any()

    /** [flags] plus FLAG_MUTABLE or FLAG_IMMUTABLE, as far as the platform knows the flag. */
    @JvmStatic
    fun applyMutability(flags: Int, mutable: Boolean): Int = when {
        mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_MUTABLE
        !mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> flags or PendingIntent.FLAG_IMMUTABLE
        else -> flags
    }

    @JvmStatic
    fun withMutability(flags: Int, mutable: Boolean): Int = applyMutability(flags, mutable)
}
