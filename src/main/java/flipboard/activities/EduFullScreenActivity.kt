/*
 * Shows one or more full-screen education pages for a user-comms item. start() packs the item id,
 * pages, fallback drawables, button title and close-button choice into intent extras. The Intent
 * extension properties read those extras back under the same keys, with defaults when an extra is
 * missing. onCreate builds a single static sheet for one page, a ViewPager2 with tabs for several,
 * and finishes for none. The action button calls UserCommsManager.acceptItem, while the close
 * button and a back press call dismissItem.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ads.UserCommsManager
import ads.findActivity
import app.util2.isInDarkTheme
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.model.UserCommsPage
import flipboard.util.ImageManager
import java.io.Serializable

class EduFullScreenActivity : FlipboardActivity() {

    companion object {
        /**
         * Does nothing when pages is null or empty, so the activity is only launched with at least
         * one page. Both lists are stored as Serializable extras, and the cast throws if the
         * runtime list type is not Serializable.
         */
        fun start(
            context: Context,
            userCommId: String,
            pages: List<UserCommsPage>?,
            defaultDrawableResId: List<Int>,
            primaryActionDisplay: String,
            showCloseButton: Boolean
        ) {
            if (pages.isNullOrEmpty()) {
                return
            }

            val intent = Intent(context, EduFullScreenActivity::class.java)
            intent.putExtra(
                "intentExtraKeyEduFullScreenImageDrawableId",
                defaultDrawableResId as Serializable
            )
            intent.putExtra(
                "intentExtraKeyEduFullScreenActionButtonTitle",
                primaryActionDisplay
            )
            intent.putExtra("intentExtraKeyEduUserCommId", userCommId)
            intent.putExtra(
                "intentExtraKeyEduFullScreenPages",
                pages as Serializable
            )
            intent.putExtra("intentExtraKeyEduFullScreenShowCloseButton", showCloseButton)

            context.startActivity(intent)
        }
    }

    /**
     * Each extension property reads back one extra written by start(), so the key strings must
     * match; a missing string becomes empty.
     */
    private val Intent.actionButtonTitle: String
        get() {
            return getStringExtra("intentExtraKeyEduFullScreenActionButtonTitle").orEmpty()
        }

    /**
     * A missing or non-list extra yields an empty list, which onCreate treats as nothing to show.
     */
    private val Intent.pages: List<UserCommsPage>
        get() {
            return getSerializableExtra("intentExtraKeyEduFullScreenPages") as? List<UserCommsPage>
                ?: emptyList()
        }

    private val Intent.showCloseButton: Boolean
        get() {
            return getBooleanExtra("intentExtraKeyEduFullScreenShowCloseButton", false)
        }

    private val Intent.userCommId: String
        get() {
            return getStringExtra("intentExtraKeyEduUserCommId").orEmpty()
        }

    /**
     * Falls back to one transparent system drawable when no list was passed.
     */
    private val Intent.defaultImageResIds: List<Int>
        get() {
            val defaultValue =
                listOf(android.R.drawable.screen_background_light_transparent)

            return getSerializableExtra("intentExtraKeyEduFullScreenImageDrawableId") as? List<Int>
                ?: defaultValue
        }

    /**
     * The screen name carries the item id, e.g. id abc gives edu_full_screen_abc, and a missing id
     * gives edu_full_screen_.
     */
    override fun getScreenName(): String {
        val id = intent.userCommId
        return "edu_full_screen_$id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The page count picks the UI: 1 page builds one sheet, 2 or more a swipeable pager, and 0
        // closes the screen.
        val pages = intent?.pages ?: emptyList()
        when {
            pages.size == 1 -> setupSinglePage(intent)
            pages.size > 1 -> setupMultiPage(intent)
            else -> finish()
        }
        // A back press dismisses the item, and the listener returns false in every case.
        registerOnBackPressedListener(::onSheetDismissed)
    }

    /**
     * Fills the sheet layout directly from the first page. Title and description are parsed as
     * HTML in legacy mode, and a null field leaves that text empty.
     */
    private fun setupSinglePage(intent: Intent) {
        setContentView(R.layout.edu_full_screen_sheet)

        val page = intent.pages.firstOrNull()

        findViewById<TextView>(R.id.edu_full_screen_sheet_title)!!.text =
            page?.title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

        findViewById<TextView>(R.id.edu_full_screen_sheet_description)!!.text =
            page?.text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

        findViewById<IconButton>(R.id.edu_full_screen_sheet_action_primary)!!.run {
            setText(intent.actionButtonTitle)
            setOnClickListener { sender ->
                onPrimaryActionClick(intent, sender)
            }
        }

        // Dark theme takes the page's dark image. A null or blank URL falls back to the first
        // fallback drawable, and if that list is empty no image is set.
        val url = if (isInDarkTheme()) {
            page?.darkImage?.mediumURL
        } else {
            page?.image?.mediumURL
        }

        val imageView = findViewById<ImageView>(R.id.edu_full_screen_sheet_image)!!

        if (url.isNullOrBlank()) {
            intent.defaultImageResIds.firstOrNull()?.let { imageView.setImageResource(it) }
        } else {
            ImageManager.createRequestBuilder(this)
                .withUrl(url)
                .intoImageView(imageView)
        }

        // The close button is hidden with GONE when not requested, so it takes no space. When
        // shown, tapping it dismisses the item and finishes.
        findViewById<ImageButton>(R.id.edu_full_screen_close_button)!!.run {
            if (intent.showCloseButton) {
                visibility = View.VISIBLE
                setOnClickListener { sender ->
                    onCloseButtonClick(intent, sender)
                }
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * Each page becomes one adapter item, and closing from any page calls finish on this activity.
     */
    private fun setupMultiPage(intent: Intent) {
        touchEnabled = false
        setContentView(R.layout.edu_multipage_container)

        val viewPager = findViewById<ViewPager2>(R.id.edu_multipage_viewpager)!!
        val tabLayout = findViewById<TabLayout>(R.id.edu_multipage_tablayout)!!

        val adapter = EduPagesAdapter(
            eduId = intent.userCommId,
            actionText = intent.actionButtonTitle,
            defaultImageResIds = intent.defaultImageResIds,
            isInDarkTheme = isInDarkTheme(),
            showCloseButton = intent.showCloseButton,
            pages = intent.pages,
            onCloseClicked = ::finish
        )
        viewPager.adapter = adapter

        // One tab is created per adapter item, keeping tab selection and pager position in step.
        // attach() needs the adapter to be set first.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            onTabConfigured(tab, position)
        }.attach()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onPrimaryActionClick(intent: Intent, sender: View) {
        UserCommsManager.acceptItem(intent.userCommId, this, getScreenName())
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCloseButtonClick(intent: Intent, sender: View) {
        UserCommsManager.dismissItem(intent.userCommId)
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onTabConfigured(tab: TabLayout.Tab, position: Int) {
        // Tabs need no per-position setup.
    }

    private fun onSheetDismissed(): Boolean {
        val eduId = intent.userCommId
        UserCommsManager.dismissItem(eduId)
        return false
    }

    /**
     * Hands the same shared settings to every holder; only the page, its position and whether it
     * is last change per bind.
     */
    private class EduPagesAdapter(
        private val eduId: String,
        private val actionText: String,
        private val defaultImageResIds: List<Int>,
        private val isInDarkTheme: Boolean,
        private val showCloseButton: Boolean,
        private val pages: List<UserCommsPage>,
        private val onCloseClicked: () -> Unit
    ) : RecyclerView.Adapter<EduPagesAdapter.EduPageViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EduPageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.edu_full_screen_sheet, parent, false)

            return EduPageViewHolder(
                eduId,
                actionText,
                defaultImageResIds,
                showCloseButton,
                onCloseClicked,
                view
            )
        }

        override fun getItemCount(): Int = pages.size

        override fun onBindViewHolder(holder: EduPageViewHolder, position: Int) {
            // Only the final position counts as last: with 3 pages, position 2 (3 - 1) shows the
            // action button, and positions 0 and 1 do not.
            val isLastPage = pages.size - 1 == position
            val page = pages[position]
            holder.bind(page, position, isInDarkTheme, isLastPage)
        }

        /**
         * Holder for one inflated sheet. Its views are looked up once and reused, so bind must set
         * each view's state again for every page it gets.
         */
        class EduPageViewHolder(
            private val eduId: String,
            private val actionText: String,
            private val defaultImageResIds: List<Int>,
            private val showCloseButton: Boolean,
            private val onCloseClicked: () -> Unit,
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {

            private val titleTextView: TextView =
                itemView.findViewById(R.id.edu_full_screen_sheet_title)!!
            private val descriptionTextView: TextView =
                itemView.findViewById(R.id.edu_full_screen_sheet_description)!!
            private val imageView = itemView.findViewById<ImageView>(
                R.id.edu_full_screen_sheet_image
            )!!
            private val actionButton: IconButton =
                itemView.findViewById(R.id.edu_full_screen_sheet_action_primary)!!
            private val closeButton = itemView
                .findViewById<ImageButton>(R.id.edu_full_screen_close_button)!!

            fun bind(page: UserCommsPage, index: Int, isDarkTheme: Boolean, isLastPage: Boolean) {
                titleTextView.text = page.title?.let {
                    HtmlCompat.fromHtml(
                        it, HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                }

                descriptionTextView.text = page.text?.let {
                    HtmlCompat.fromHtml(
                        it, HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                }

                val url = if (isDarkTheme) {
                    page.darkImage?.mediumURL
                } else {
                    page.image?.mediumURL
                }

                // Fallback drawables are matched by page index: with one drawable and three pages,
                // only page 0 gets it when its URL is empty, and pages 1 and 2 get none.
                if (url.isNullOrEmpty()) {
                    defaultImageResIds.getOrNull(index)?.let {
                        imageView.setImageResource(it)
                    }
                } else {
                    ImageManager.createRequestBuilder(itemView.context)
                        .withUrl(url)
                        .intoImageView(imageView)
                }

                // INVISIBLE rather than GONE keeps the button's space reserved on earlier pages.
                if (isLastPage) {
                    actionButton.run {
                        setText(actionText)
                        setOnClickListener(::onActionButtonClick)
                        visibility = View.VISIBLE
                    }
                } else {
                    actionButton.visibility = View.INVISIBLE
                }

                closeButton.run {
                    if (showCloseButton) {
                        setOnClickListener(::onCloseButtonClick)
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }
            }

            @Suppress("UNUSED_PARAMETER")
            private fun onActionButtonClick(sender: View) {
                // The activity and screen name come from the view's context at click time, not
                // from a reference stored in the holder.
                UserCommsManager.acceptItem(eduId, itemView.findActivity(), itemView.findActivity().getScreenName())
            }

            /**
             * Dismisses the item, then runs the callback, which setupMultiPage set to the
             * activity's finish.
             */
            private fun onCloseButtonClick(sender: View) {
                UserCommsManager.dismissItem(eduId)
                onCloseClicked.invoke()
            }
        }
    }
}
