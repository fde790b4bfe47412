package com.flipboard.customTabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import app.customtabs.CoreActionsRenderer

/**
 * Receives the clicks of a custom tab's secondary toolbar (the clicked view's id, which the browser
 * adds) and of its menu items (the action id the menu item's intent carries), and hands them to
 * [CoreActionsRenderer].
 */
class CustomTabsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CoreActionsRenderer.onActionClicked(
            context,
            intent.getIntExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_CLICKED_ID, -1),
            intent.getStringExtra("extra_menu_item_action"),
        )
    }
}
