/*
 * Hosts the settings fragments in the content view. launch and start put a Page ordinal into
 * EXTRA_PAGE; onCreate reads it only on a fresh start and builds that page through the fragment
 * factory. A row naming a fragment replaces the page and adds a back-stack entry, while the first
 * page is added without one, so Back from it leaves the activity.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.FlipboardActivity
import settings.PushNotificationsFragment
import settings.SettingsFragment
import settings.WidgetSettingsFragment

/**
 * The settings screens' host: shows [SettingsFragment], or the sub-page it is launched with, and opens
 * each sub-page that a row names (`Preference.fragment`) in its place, with Back returning to the list.
 */
open class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Pages travel in the intent by ordinal, so reordering these constants changes which page a
     * stored ordinal opens.
     */
    enum class Page(val fragmentClass: Class<out Fragment>) {
        Settings(SettingsFragment::class.java),
        PushNotifications(PushNotificationsFragment::class.java),
        Widget(WidgetSettingsFragment::class.java),
    }

    override fun getScreenName(): String = "settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is recreated, the fragment manager restores the page itself, so adding
        // another here would duplicate it.
        if (savedInstanceState == null) {
            // A missing extra opens Settings; an ordinal outside the enum throws.
            val page = Page.values()[intent.getIntExtra(EXTRA_PAGE, Page.Settings.ordinal)]
            showFragment(createFragment(page.fragmentClass.name, null), false)
        }
    }

    /**
     * Going through the manager's fragmentFactory means any custom factory set on it builds the
     * page; args may be null.
     */
    protected fun createFragment(className: String, args: Bundle?): Fragment =
        supportFragmentManager.fragmentFactory.instantiate(classLoader, className).apply { arguments = args }

    private fun showFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        val className = pref.fragment ?: return false
        showFragment(createFragment(className, pref.extras), true)
        // The row's title becomes the activity title, and a Back press does not set it back.
        title = pref.title
        return true
    }

    companion object {
        const val EXTRA_PAGE = "extra_page"

        @JvmStatic
        fun start(context: Context) = launch(context, Page.Settings)

        @JvmStatic
        fun launch(context: Context, page: Page) {
            val intent = Intent(context, FLPreferenceActivity::class.java).putExtra(EXTRA_PAGE, page.ordinal)
            // A context that is not an Activity can only start one in a new task.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
