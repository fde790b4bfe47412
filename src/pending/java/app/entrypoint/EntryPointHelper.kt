/*
 * Resolves entryPoint from the component holder looked up through the application context. Any
 * Context passed in, such as an Activity, therefore reaches the same holder.
 */
package app.entrypoint

import android.content.Context
import app.components.ComponentHolders
import app.entrypoints.EntryPointLookup

object EntryPointHelper {

    @JvmStatic
    fun <T> getEntryPoint(
        context: Context,
        entryPoint: Class<T>
    ): T {
        return EntryPointLookup.lookup(
            ComponentHolders.componentHolder(context.applicationContext),
            entryPoint
        )
    }
}
