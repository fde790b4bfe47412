package flipboard.activities

import ads.HelpshiftSupport
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import flipboard.core.R
import flipboard.core.R.id as ViewIds
import flipboard.gui.FLWebView
import flipboard.gui.ReaderChromeClient
import flipboard.service.ConfigSettingsLoader
import flipboard.toolbox.usage.UsageEvent
import app.util2.openExternalUri

/**
 * This fragment displays a web page with a progress indicator.
 */
class WebPageFragment : LifecycleFragment() {

    /**
     * Kind of page shown, reported with the usage events
     */
    private var urlKind: String? = null

    /**
     * Animates the progress bar towards each progress value the page reports; closing the page's
     * window finishes the host activity.
     */
    internal class ProgressChromeClient(private val progressBar: ProgressBar, private val fragment: WebPageFragment) : ReaderChromeClient() {

        /**
         * One listener is shared by every progress animation, since it keeps no per-animation
         * state.
         */
        private val resetListener = ProgressResetListener(progressBar)

        override fun onCloseWindow(window: WebView) {
            val activity = fragment.activity
            if (activity != null) {
                activity.finish()
            }
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Each update animates for 100 ms from the bar's current value to the new one, so
            // jumps in reported progress show as smooth motion.
            val animation = ObjectAnimator.ofInt(progressBar, "progress", newProgress)
            animation.duration = 100
            animation.interpolator = DecelerateInterpolator()
            animation.addListener(resetListener)
            animation.start()
        }

        internal class ProgressResetListener(private val progressBar: ProgressBar) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Only an animation that ends at 100 empties the bar, so a finished load leaves no
                // full bar behind while partial values stay visible.
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val url = requireArguments().getString("extra_url") ?: ""
        // Terms and privacy pages must match exactly; account help matches by prefix, so URLs that
        // extend it count too.
        urlKind = when (url) {
            ConfigSettingsLoader.getConfig().termsOfUseURLString -> "tos"
            ConfigSettingsLoader.getConfig().privacyPolicyURLString -> "privacy_policy"
            else -> if (url.startsWith(ConfigSettingsLoader.getConfig().accountHelpURLString)) {
                "forget_username_pwd"
            } else {
                null
            }
        }

        // Only recognised pages are reported; this enter event pairs with the exit event in
        // onDetach, which uses the same kind.
        if (urlKind != null) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, urlKind)
                    .submit()
        }

        // On the account help page, a help button that opens the Helpshift chat is added to the
        // activity's toolbar, if there is one.
        if (urlKind == "forget_username_pwd") {
            activity?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    getActivityOrNull()?.flipToolbar?.also { toolbar ->
                        val helpButton = LayoutInflater.from(context)
                                .inflate(R.layout.toolbar_text_button, toolbar, false) as TextView
                        helpButton.setText(R.string.help_button)
                        helpButton.setOnClickListener {
                            // The activity is read at click time, so nothing opens once the
                            // fragment is detached.
                            activity?.also { HelpshiftSupport.openHelpshiftChat(it, "detail") }
                        }
                        toolbar.addView(helpButton)
                    }
                    owner.lifecycle.removeObserver(this)
                }
            })
        }
    }

    override fun onDetach() {
        if (urlKind != null) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, urlKind)
                    .submit()
        }
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.generic_webview, container, false)

        val loading = view.findViewById<ProgressBar>(ViewIds.generic_webview_loading_progress)
        val webview = view.findViewById<FLWebView>(ViewIds.generic_webview_webview)

        webview.setWebChromeClient(ProgressChromeClient(loading, this))

        webview.setWebViewClient(object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // A failed load empties the bar so it does not stay partly filled.
                loading.progress = 0
            }

            // Returning true keeps the WebView from loading URLs that were handed to another app;
            // the request-based overload below handles the same check on newer platforms.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (handleSpecialScheme(view.context, uri)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)

            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (handleSpecialScheme(view.context, request.url)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)

            }
        })

        val url = arguments?.getString("extra_url")
        // Throws IllegalArgumentException when no URL was passed; newInstance always sets one.
        requireNotNull(url)
        webview.loadUrl(url)
        return view
    }


    companion object {

        @JvmStatic
        fun newInstance(url: String, navFrom: String): WebPageFragment {
            val fragment = WebPageFragment()
            val args = Bundle()
            args.putString("extra_url", url)
            args.putString("extra_nav_from", navFrom)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Returns true when the URI was handed to another app: external schemes open outside, and
     * mailto goes to a send-to intent. Any other scheme, including none, returns false and loads
     * in the WebView.
     */
    private fun handleSpecialScheme(context: Context, uri: Uri): Boolean {
        when (uri.scheme) {
            in FLWebView.externalSchemes -> context.openExternalUri(uri)
            "mailto" -> {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    type = "text/html"
                    data = uri
                }
                context.startActivity(intent)
            }
            else -> return false
        }
        return true
    }
}
