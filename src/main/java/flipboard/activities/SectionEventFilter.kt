/*
 * Passes any feed-sections event, passes a section update only when it carries the matching
 * section id, and drops every other user event.
 */
package flipboard.activities

import flipboard.service.FeedSectionsEvent
import flipboard.service.SectionUpdateEvent
import flipboard.service.UserEvent
import io.reactivex.rxjava3.functions.Predicate

class SectionEventFilter(private val sectionId: String) : Predicate<UserEvent> {
    override fun test(event: UserEvent): Boolean {
        return when (event) {
            is FeedSectionsEvent -> true
            is SectionUpdateEvent -> event.section.sectionId == sectionId
            else -> false
        }

    }
}
