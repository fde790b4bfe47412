package app.util2

import android.content.Context
import android.content.res.Configuration

/** Whether the context shows the dark (night) theme now. */
fun Context.isInDarkTheme(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
