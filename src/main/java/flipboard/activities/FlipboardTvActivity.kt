/*
 * Hosts the TV home screen. A TvHomeView built in onCreate supplies the content view and receives
 * the pause and resume calls, and touch handling is turned off.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.tv.home.TvHomeView

class FlipboardTvActivity : FlipboardActivity() {

    companion object Launcher {
        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(Intent(context, FlipboardTvActivity::class.java))
        }
    }

    override fun getScreenName(): String {
        return "flipboard_tv_home"
    }

    /**
     * Set in onCreate. onPause and onResume depend on onCreate having run first.
     */
    private lateinit var flipboardTvPresenter: TvHomeView

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        touchEnabled = false

        flipboardTvPresenter = TvHomeView(this, true)
        setContentView(flipboardTvPresenter.view)
    }

    override fun onPause() {
        flipboardTvPresenter.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        flipboardTvPresenter.resume(null, null)
    }
}
