package sources

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.SectionItemAdapter
import flipboard.gui.section.SectionRowItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Picks a source (a followed topic, magazine or profile of the current user) to add to a board.
 * Sources [isSourceAdded] names are marked as added and can't be picked again; a tap on another
 * hands it to [onSourcesPicked]. The search row hands the picker to [onSearchClick], to search
 * beyond the followed sections.
 */
class SourcePicker(
    private val activity: FlipboardActivity,
    private val onSourcesPicked: (List<Section>) -> Unit,
    private val isSourceAdded: (Section) -> Boolean,
    private val onSearchClick: (SourcePicker) -> Unit,
) {
    val view: View = LayoutInflater.from(activity).inflate(R.layout.source_picker, null, false)
    private val adapter = SectionItemAdapter()

    init {
        view.findViewById<TextView>(R.id.source_picker_search)!!.setOnClickListener { onSearchClick(this) }
        val list = view.findViewById<RecyclerView>(R.id.source_picker_list)!!
        list.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        list.adapter = adapter
        adapter.setItems(FlipboardManager.instance.currentUser.sections
            .filter { it.isTopic || it.isMagazine || it.isProfile }
            .map { section ->
                val added = isSourceAdded(section)
                SectionRowItem(
                    section.title,
                    if (added) activity.getString(R.string.source_picker_added) else null,
                    section.service,
                    image = section.sectionInfo.image,
                    imageUrl = section.imageUrl,
                    leftImagePlaceholderResId = if (section.isProfile) R.drawable.avatar_default else R.drawable.light_gray_box,
                    isLeftImageCircular = section.isProfile,
                    onItemClick = {
                        if (!added) {
                            onSourcesPicked(listOf(section))
                        }
                    }
                )
            })
        adapter.notifyItemsChanged()
    }
}
