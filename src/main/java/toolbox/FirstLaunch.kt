package toolbox

import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * The first-launch flow of the main app: it opens on its cover screen
 * (flipboard.activities.FirstLaunchCoverActivity), named by class name like the section screen in
 * SectionLinkHandler.
 */
object FirstLaunch {
    const val COVER_ACTIVITY = "flipboard.activities.FirstLaunchCoverActivity"
    const val EXTRA_NAV_FROM = "flipboard_nav_from"

    @JvmStatic
    fun createIntent(context: Context, navFrom: String): Intent =
        Intent().setComponent(ComponentName(context, COVER_ACTIVITY)).putExtra(EXTRA_NAV_FROM, navFrom)
}
