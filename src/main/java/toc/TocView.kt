package toc

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.gui.section.SectionLinkHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The table of contents: the user's sections that pass [sectionVisibilityFilter], in the user's order; tapping one
 * opens it, and [finishActivityAction] closes the host.
 */
class TocView(
    private val context: Context,
    private val eventListener: Listener,
    private val forTv: Boolean,
    private val finishActivityAction: () -> Unit,
    private val titleIcon: Drawable?,
    private val showSearch: Boolean,
    private val showEditButton: Boolean,
    private val useDarkTheme: Boolean,
    private val sectionVisibilityFilter: (Section) -> Boolean,
) {
    enum class Filter { ALL }

    enum class SortMode { USER_DEFINED }

    /** The state of the view, kept by the host so that it outlives the view. */
    interface Listener {
        var filter: Filter
        var sortMode: SortMode
        var expanded: Boolean
        var searchText: CharSequence
    }

    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val view: View = ScrollView(context).apply {
        addView(list)
        if (useDarkTheme) setBackgroundColor(Color.BLACK)
    }

    /** Lists the sections; [selectedSectionId] is marked as the one on screen. */
    fun show(selectedSectionId: String?, navFrom: String) {
        list.removeAllViews()
        list.addView(ImageView(context).apply { setImageDrawable(titleIcon) })
        // All sections (Filter.ALL) in the user's order (SortMode.USER_DEFINED).
        for (section in FlipboardManager.instance.currentUser.sections.filter(sectionVisibilityFilter)) {
            list.addView(TextView(context).apply {
                text = section.title
                isSelected = section.sectionId == selectedSectionId
                if (useDarkTheme) setTextColor(Color.WHITE)
                setOnClickListener {
                    SectionLinkHandler(section.sectionId, null, section.title, null, null).open(context, navFrom) {}
                    finishActivityAction()
                }
            })
        }
    }
}
