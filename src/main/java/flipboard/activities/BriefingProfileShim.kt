/*
 * Trampoline activity that reads the page_type extra and opens the connected-accounts screen when
 * it is 1. Any other value, including a missing extra (0), opens the profile screen. It then
 * finishes at once, so it does not stay on the back stack.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.core.R

/**
 * Shim that routes to the profile activity or to the connected accounts page.
 */
class BriefingProfileShim : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pageType = intent.getIntExtra("page_type", 0)
        val launchIntent = if (pageType == 1) {
            val title = resources.getString(R.string.connected_accounts)
            GenericFragmentActivity.createIntent(this, title,
                    GenericFragmentActivity.TYPE_CONNECTED_ACCOUNTS, "briefing")
        } else {
            Intent(this, ProfileActivity::class.java)
        }
        startActivity(launchIntent)
        finish()
    }

    companion object
}
