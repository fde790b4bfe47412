package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity
import flipboard.gui.HomeBottomNav
import flipboard.gui.HomeCarouselPresenter
import kotlinx.parcelize.Parcelize

/**
 * The phone home screen: a carousel of the user's favorite sections. [Model] holds which page it
 * shows ("section" with [Model.sectionId], or "create_board") across configuration changes; the
 * intent from [createIntent] picks the page to open. The carousel ([HomeCarouselPresenter]) draws
 * from the model; it is the first page of the bottom navigation ([HomeBottomNav]), the screen's content.
 */
class HomeCarouselActivity : FlipboardActivity() {

    /**
     * What the home screen is asked to open.
     */
    sealed class Params : Parcelable {
        /** Opens the carousel on the section with this identifier. */
        @Parcelize
        data class SelectedSection(val selectedSectionIdentifier: String?) : Params()
    }

    class Model : ViewModel() {
        /** "section" (showing [sectionId], or the first page when null) or "create_board". */
        var pageType: String? = null
        var sectionId: String? = null
        private var currentPageIndex = 0

        fun getCurrentPageIndex(): Int = currentPageIndex

        fun setCurrentPageIndex(index: Int) {
            currentPageIndex = index
        }
    }

    lateinit var model: Model
        private set

    var navFrom: String? = null
        private set

    lateinit var presenter: HomeCarouselPresenter
        private set

    private lateinit var bottomNav: HomeBottomNav

    override fun getScreenName(): String = "home_carousel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this)[Model::class.java]
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        // A new start (not a recreation) opens the page the intent asks for.
        if (savedInstanceState == null) {
            applyIntent(intent)
        }
        presenter = HomeCarouselPresenter(this, model, savedInstanceState)
        bottomNav = HomeBottomNav(this, model, presenter, null, navFrom ?: "home")
        setContentView(bottomNav.rootView)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.saveState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!bottomNav.handleBack()) super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        applyIntent(intent)
    }

    private fun applyIntent(intent: Intent) {
        val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(EXTRA_PARAMS, Params::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(EXTRA_PARAMS)
        }
        val sectionId = (params as? Params.SelectedSection)?.selectedSectionIdentifier
            ?: intent.getStringExtra(EXTRA_SECTION_ID_TO_OPEN)
        if (sectionId != null) {
            model.pageType = "section"
            model.sectionId = sectionId
        }
    }

    companion object {
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_SECTION_ID_TO_OPEN = "extra_section_id_to_open"
        const val EXTRA_PARAMS = "extra_home_carousel_params"

        /**
         * Opens the home carousel, on [sectionIdToOpen] or the section [params] select when given;
         * an open home screen is brought to the front rather than started again.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(
            fromPackageClass: Context,
            navFrom: String,
            sectionIdToOpen: String? = null,
            params: Params? = null,
        ): Intent = Intent(fromPackageClass, HomeCarouselActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_NAV_FROM, navFrom)
            .putExtra(EXTRA_SECTION_ID_TO_OPEN, sectionIdToOpen)
            .putExtra(EXTRA_PARAMS, params)
    }
}
