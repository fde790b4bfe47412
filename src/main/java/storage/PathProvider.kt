package storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's private storage places, one per [Dir]: each is a preferences file of that name.
 */
object PathProvider {
    enum class Dir {
        /** Which loggers are switched on (flipboard.util.Logger). */
        logs,
    }

    @JvmStatic
    fun getDirectory(context: Context, dir: Dir): SharedPreferences =
        context.getSharedPreferences(dir.name, Context.MODE_PRIVATE)
}
