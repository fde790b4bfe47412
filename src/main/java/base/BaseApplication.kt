package base

import android.app.Application
import com.google.gson.Gson
import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

/**
 * The application's base: the process-wide event bus the screens post to and register on, and
 * the shared Gson instance.
 */
open class BaseApplication : Application() {

    /** Screens post and register from the main thread and from background work alike. */
    @JvmField
    val bus: Bus = Bus(ThreadEnforcer.ANY)

    /** The same bus, under the name the settings managers use. */
    @JvmField
    val eventBus: Bus = bus

    companion object {
        @JvmField
        val gson: Gson = Gson()
    }
}
