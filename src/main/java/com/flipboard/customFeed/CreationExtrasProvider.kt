/*
 * Supplies ViewModel creation extras: the producer's result when a producer was given, otherwise
 * the activity's default extras.
 */
package com.flipboard.customFeed

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider (
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {

    override fun invoke(): CreationExtras {
        val extras = extrasProducer?.invoke()
        // extras is null only when no producer was passed in.
        return extras ?: activity.defaultViewModelCreationExtras
    }
}
