package ads

import android.app.Application
import com.microsoft.appcenter.crashes.Crashes
import ki.b_2

object AppCenterInit {

    @JvmStatic
    fun start(application: Application, appSecret: String) {
        Crashes.Z(CrashAdditionalInfo())
        // The Crashes call above runs first, and the Crashes class is then passed here with the
        // secret.
        b_2.u(application, appSecret, Crashes::class.java)
    }
}
