/*
 * Hands out the activity's own ViewModelStore, reading it from the activity on every invocation.
 */
package com.flipboard.customFeed

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) :Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
      return  activity.viewModelStore
    }
}
