/*
 * Supplies the app version string built from fixed values, set as AdService's version provider.
 */
package flipboard.boxer

import flipboard.toolbox.usage.UsageManager

object AppVersionProvider : () -> String {
    override fun invoke(): String {
        return UsageManager.constructAppVersionString("3.4.4", 3189, false, false)
    }
}
