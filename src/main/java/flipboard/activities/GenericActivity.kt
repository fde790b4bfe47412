/*
 * Hosts one of two screens chosen by an int extra. createIntent stores the type, and onCreate maps
 * it to a Presenter, which supplies the view, toolbar choice, title, fullscreen flag and screen
 * name. Any other type, including a missing extra read as -1, is reported as a non-fatal error and
 * the activity finishes before setting content. Activity results are passed through to the
 * presenter.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import flipboard.core.R
import flipboard.gui.actionbar.FLToolbar
import ads.CrashReporter

class GenericActivity : FlipboardActivity() {

    override fun getScreenName(): String {
        // Falls back to this name before onCreate picks a presenter, or when the type was invalid.
        return presenter?.pageName ?: "unknown_generic"
    }

    private var presenter: Presenter? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        presenter = when (intent.getIntExtra(EXTRA_TYPE, -1)) {
            UPDATE_PASSWORD -> UpdatePasswordSection(this)
            FLIPBOARD_ACCOUNT_PAGE -> ChangeEmailPage(this)
            else -> {
                CrashReporter.reportNonFatal(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                finish()
                // Returning here skips the layout setup, since no presenter exists for an unknown
                // type.
                return
            }
        }
        presenter?.let { presenter ->
            if (presenter.hasToolbar()) {
                setContentView(R.layout.fragment_container_with_toolbar_background_default)
                val toolbar = requireViewById<FLToolbar>(R.id.toolbar)
                setToolbar(toolbar)
                // A blank title leaves the toolbar title unchanged. The activity's title is what the toolbar shows
                // once created (the manifest label otherwise replaces a title set on the toolbar).
                presenter.title?.takeIf { !it.isBlank() }?.let { title = it }
            } else {
                setContentView(R.layout.fragment_container)
            }
            // touchEnabled follows isFullscreen, which defaults to true.
            touchEnabled = presenter.isFullscreen()
            requireViewById<ViewGroup>(R.id.fragment_container)
                .addView(presenter.view)
        }
    }

    companion object Launcher {
        const val UPDATE_PASSWORD = 0
        const val FLIPBOARD_ACCOUNT_PAGE = 1

        private const val EXTRA_TYPE = "extra_type"

        fun start(context: Context, type: Int) {
            context.startActivity(createIntent(context, type))
        }

        fun createIntent(context: Context, type: Int): Intent {
            val intent = Intent(context, GenericActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            return intent
        }
    }

    /**
     * The defaults give a fullscreen screen with a toolbar. A null or blank title leaves the
     * toolbar title as it is.
     */
    interface Presenter {
        val view: View?
        fun isFullscreen() = true
        val pageName: String?
        fun hasToolbar() = true
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
        val title: String?
    }
}
