/*
 * Entry point callable from Java that passes crash setup straight to AppCenterInit.start.
 */
package ads

import android.app.Application

object CrashStarter {

    @JvmStatic
    fun initCrashes(application: Application, appSecret: String) {
        AppCenterInit.start(application, appSecret)
    }

}
