/*
 * Supplies the activity's default ViewModel factory, reading it from the activity on every call
 * rather than storing it.
 */
package com.flipboard.customFeed

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(private val activity: ComponentActivity):Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
       return activity.defaultViewModelProviderFactory
    }


}
