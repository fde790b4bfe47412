/*
 * Starts App Center crash reporting for the application, registering a CrashAdditionalInfo
 * listener on Crashes before AppCenter.start runs.
 */
package ads

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

object AppCenterInit {

    @JvmStatic
    fun start(application: Application, appSecret: String) {
        Crashes.setListener(CrashAdditionalInfo())
        AppCenter.start(application, appSecret, Crashes::class.java)
    }
}
