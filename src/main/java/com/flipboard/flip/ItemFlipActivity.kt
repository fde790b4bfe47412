/*
 * Hosts the flip-creation screen by always telling the shared bridge activity to present ItemFlip.
 */
package com.flipboard.flip

import android.content.Intent
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType

/**
 * Activity to create a flip.
 */
class ItemFlipActivity : ComposeBridgeActivity() {
    override fun parsePresenterType(intent: Intent): PresenterType {
        return PresenterType.ItemFlip
    }
}
