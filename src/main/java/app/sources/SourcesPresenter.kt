package app.sources

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import sources.SourcePicker

/**
 * The sources page of a new board: the user's followed sections to pick from ([SourcePicker]) and
 * a search for others ([chooseSection] takes a section found there). Every pick hands all sources
 * picked so far to [onSourcesChanged]; the search row opens [onSearch].
 */
class SourcesPresenter(
    activity: FlipboardActivity,
    private val onSourcesChanged: (List<PickedSource>) -> Unit,
    onSearch: (SourcesPresenter) -> Unit,
) {
    /** A picked source: the section's id and title. */
    class PickedSource(val sourceId: String, val title: String?)

    private val picked = LinkedHashMap<String, PickedSource>()
    private val picker = SourcePicker(activity, { sections -> sections.forEach { chooseSection(it) } }, { picked.containsKey(it.remoteId) }) { onSearch(this) }

    val view: View get() = picker.view

    /** Adds [section] to the picked sources (once). */
    fun chooseSection(section: Section) {
        if (picked.put(section.remoteId, PickedSource(section.remoteId, section.title)) == null) {
            onSourcesChanged(picked.values.toList())
        }
    }
}
