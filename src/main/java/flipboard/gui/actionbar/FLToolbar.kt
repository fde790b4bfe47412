package flipboard.gui.actionbar

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import ads.activityOf
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.toolbox.usage.UsageEvent
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The app's toolbar: an AppCompat toolbar that hands a menu click to each listener added until one
 * handles it (then to the one set), and can draw a divider along its bottom edge. A section's page
 * gives it a custom title view, the section's follow button and a personalize button at its end.
 */
open class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {
    private val menuItemClickListeners = ArrayList<OnMenuItemClickListener>()
    private var primaryListener: OnMenuItemClickListener? = null
    private var dividerEnabled = false
    private val dividerPaint = Paint().apply { color = 0x1f000000 }
    private val dividerHeight = resources.displayMetrics.density

    init {
        super.setOnMenuItemClickListener { item ->
            menuItemClickListeners.toList().any { it.onMenuItemClick(item) } || primaryListener?.onMenuItemClick(item) == true
        }
    }

    /** The listener a caller sets (an action bar made of this toolbar) hears the clicks the added ones leave. */
    override fun setOnMenuItemClickListener(listener: OnMenuItemClickListener?) {
        primaryListener = listener
    }

    fun addMenuItemClickListener(listener: OnMenuItemClickListener) {
        menuItemClickListeners.add(listener)
    }

    /**
     * Shows the back control when [isNavVisible] (it ends the screen). [isStatic] and [partnerID] (the partner app that
     * opened the screen) are what callers know of it; this bar never moves and has no partner badge, so they change nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setNavigationOptions(isStatic: Boolean, isNavVisible: Boolean, partnerID: String?) {
        navigationIcon = if (isNavVisible) AppCompatResources.getDrawable(context, R.drawable.action_back) else null
        setNavigationOnClickListener { (context as? Activity)?.finish() }
    }

    /**
     * The item's social menu: flip into a magazine and share, where the item's address may be shared, and the reader
     * view. [inverted] bars draw their icons light ([tintMenuIcons]); [readerHidden] leaves the reader view out. The
     * clicks go to the listeners added ([addMenuItemClickListener]), which know the [section], [parentItem] and [navFrom].
     */
    @Suppress("UNUSED_PARAMETER")
    fun bindSocialMenu(section: Section, item: FeedItem, inverted: Boolean, parentItem: FeedItem, navFrom: String, readerHidden: Boolean) {
        menu.clear()
        inflateMenu(R.menu.social_menu)
        menu.findItem(R.id.menu_flip).isVisible = item.canShareUrl
        menu.findItem(R.id.menu_share_system).isVisible = item.canShareUrl
        menu.findItem(R.id.menu_reader_view_mode).isVisible = !readerHidden
        iconsInverted = inverted
    }

    private var iconsInverted = false

    /** Tints the menu's icons: dark on a light bar, white on an inverted one. */
    fun tintMenuIcons() {
        val color = ContextCompat.getColor(context, if (iconsInverted) R.color.white else R.color.text_normal)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.icon?.let { item.icon = DrawableCompat.wrap(it.mutate()).apply { DrawableCompat.setTint(this, color) } }
        }
    }

    fun setDividerEnabled(enabled: Boolean) {
        dividerEnabled = enabled
        setWillNotDraw(!enabled)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerEnabled) canvas.drawRect(0f, height - dividerHeight, width.toFloat(), height.toFloat(), dividerPaint)
    }

    /** The view set as the title ([setCustomTitleView]), if any. */
    var titleView: View? = null
        private set

    private var followButton: FollowButton? = null
    private var personalizeButton: TextView? = null

    /** A toolbar of the inverted layout (light text and icons, over an image or a dark page). */
    fun isInverted(): Boolean = tag == INVERTED

    /** The toolbar is described (to accessibility services) as the section's. */
    fun bindSection(section: Section) {
        contentDescription = section.title
    }

    fun addMenuResource(menuRes: Int) {
        inflateMenu(menuRes)
    }

    fun setMenuItemVisible(id: Int, visible: Boolean) {
        menu.findItem(id)?.isVisible = visible
    }

    /** Shows the item or not, and as an action how [showAsAction] says (a MenuItem.SHOW_AS_ACTION_ value). */
    fun setMenuItemVisibleAsAction(id: Int, visible: Boolean, showAsAction: Int) {
        menu.findItem(id)?.let {
            it.isVisible = visible
            it.setShowAsAction(showAsAction)
        }
    }

    fun setMenuItemTitle(id: Int, title: CharSequence) {
        menu.findItem(id)?.title = title
    }

    /** Shows the layout [layoutRes] in place of the plain title. */
    fun setCustomTitleView(layoutRes: Int) {
        titleView?.let { removeView(it) }
        titleView = LayoutInflater.from(context).inflate(layoutRes, this, false).also { addView(it) }
    }

    /** Shows the follow button of [section] at the toolbar's end; following from it is reported as from [navFrom]. */
    fun bindFollowButton(section: Section, navFrom: String) {
        val button = followButton ?: FollowButton(context).also {
            followButton = it
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        }
        button.from = navFrom
        button.setInverted(isInverted())
        button.setSection(section)
        button.visibility = View.VISIBLE
    }

    /** A magazine's header shows its follow button on the toolbar, as other sections do. */
    fun bindHeaderFollowButton(section: Section, navFrom: String) = bindFollowButton(section, navFrom)

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    /** The toolbar shows no follow (and comment) control at its end. */
    fun hideCommentary() {
        setFollowButtonVisibility(View.GONE)
    }

    /** Shows a button that opens the personalizing of [section] (the topics it shows). */
    fun setupPersonalizeButton(section: Section) {
        val button = personalizeButton ?: TextView(context).also {
            personalizeButton = it
            it.setText(R.string.personalize_button)
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        }
        button.setTextColor(ContextCompat.getColor(context, if (isInverted()) R.color.white else R.color.text_normal))
        button.setOnClickListener { BoardCustomizePresenter.show(activityOf(), section, UsageEvent.MethodEventData.personalize, "layout_nav_bar") }
        button.visibility = View.VISIBLE
    }

    fun hidePersonalizeButton() {
        personalizeButton?.visibility = View.GONE
    }

    companion object {
        /** The tag of the inverted toolbar's layout. */
        const val INVERTED = "inverted"
    }
}
