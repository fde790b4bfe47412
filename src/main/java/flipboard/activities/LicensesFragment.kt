/*
 * Shows the bundled licenses page in a web view that the fragment builds in code, with no layout
 * file.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Fragment with a web view that shows the bundled licenses page
 */
class LicensesFragment : LifecycleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return WebView(inflater.context).apply {
            // The page is loaded from the app's assets through the android_asset file URL, so it
            // needs no network access.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            loadUrl("file:///android_asset/licenses.html")
        }
    }

    companion object {
        /**
         * With JvmStatic, Java callers can call this as a static method on the class.
         */
        @JvmStatic
        fun newInstance(): LicensesFragment {
            return LicensesFragment()
        }
    }
}
