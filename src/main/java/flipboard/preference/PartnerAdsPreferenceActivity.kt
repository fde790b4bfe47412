package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import settings.AdSettingsFragment

/**
 * The hidden ad preferences that a long press on the about screen's logo opens: [AdSettingsFragment],
 * whose rows open their sub-pages in this host like the other settings screens.
 */
class PartnerAdsPreferenceActivity : FLPreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, createFragment(AdSettingsFragment::class.java.name, null)).commit()
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, PartnerAdsPreferenceActivity::class.java))
        }
    }
}
