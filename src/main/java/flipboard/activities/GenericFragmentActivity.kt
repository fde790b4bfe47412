package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * A screen that shows one fragment, chosen by the type number it is started with, under the
 * given title. A type this build has no fragment for closes the screen at once.
 */
class GenericFragmentActivity : FlipboardActivity() {

    override fun getScreenName(): String = "generic_fragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE)
        if (savedInstanceState == null) {
            val fragment = createFragment(intent.getIntExtra(EXTRA_FRAGMENT_TYPE, 0))
            if (fragment == null) {
                finish()
                return
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    private fun createFragment(type: Int): Fragment? = when (type) {
        // The fediverse sign-ins: Mastodon's connects an account on an instance; pixelfed is told by its service id extra.
        TYPE_MASTODON_LOGIN -> activitypub.InstanceSelectorFragment()
        TYPE_PIXELFED_LOGIN -> ServiceLoginFragment.create(intent.getStringExtra("extra_service_id") ?: "pixelfed")
        TYPE_CONNECTED_ACCOUNTS -> app.drawer.SocialNetworksFragment.newInstance(false)
        TYPE_CONTRIBUTORS -> ContributorsFragment.newInstance(intent.getStringExtra(EXTRA_SECTION_ID))
        TYPE_LICENSES -> LicensesFragment.newInstance()
        TYPE_WEB_PAGE -> WebPageFragment.newInstance(intent.getStringExtra(EXTRA_URL) ?: "", intent.getStringExtra(EXTRA_NAV_FROM) ?: "")
        else -> null
    }

    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_FRAGMENT_TYPE = "extra_fragment_type"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val TYPE_CONNECTED_ACCOUNTS = 2
        const val TYPE_MASTODON_LOGIN = 28
        const val TYPE_PIXELFED_LOGIN = 29
        const val TYPE_CONTRIBUTORS = 30
        const val TYPE_LICENSES = 31
        const val TYPE_WEB_PAGE = 32
        const val EXTRA_URL = "extra_url"
        const val EXTRA_SECTION_ID = "extra_section_id"

        @JvmStatic
        fun createIntent(context: Context, title: String, fragmentType: Int, navFrom: String): Intent =
            Intent(context, GenericFragmentActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_FRAGMENT_TYPE, fragmentType)
                .putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
