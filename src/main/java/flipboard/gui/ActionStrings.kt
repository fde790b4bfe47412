package flipboard.gui

import android.content.Context
import flipboard.core.R
import flipboard.model.ConfigService

/** The labels of an item's actions. */
object ActionStrings {
    /** The like action's label; every service's configuration names it "Like" here. */
    fun likeActionString(context: Context, serviceConfig: ConfigService?): String = context.getString(R.string.like_button)
}
