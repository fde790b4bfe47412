package mentionmodel

import com.flipboard.data.models.MentionLink
import com.flipboard.data.models.ValidSectionLink
import mentions.Mention

/**
 * The text of a field that can hold mentions: the plain [text] and, for each mention, the run of
 * characters that stands for it. While the user types "@name" right at the cursor, the state is
 * searching for a profile named like that ([isSearching], [searchQuery]), and [insertMention]
 * puts the picked profile in place of the typed query.
 */
class MentionTextState(text: String = "") {

    /** One mention: [length] characters from [start] stand for [mention]. */
    class MentionSpan(var start: Int, val length: Int, val mention: Mention) {
        val end: Int get() = start + length
    }

    var text: String = text
        private set

    private val spans = mutableListOf<MentionSpan>()

    /** Where the "@" of the query being typed is, or -1 when no search runs. */
    private var searchStart = -1
    private var searchEnd = -1

    /** Where the cursor was after the last edit; a mention picked without a query goes there. */
    private var cursor = text.length

    /** The mentions in the text, in text order. */
    val mentionSpans: List<MentionSpan> get() = spans.sortedBy { it.start }

    val mentions: List<Mention> get() = mentionSpans.map { it.mention }

    /** The mentions as the server takes them: who, and the range of the text each covers. */
    val mentionLinks: List<MentionLink>
        get() = mentionSpans.map { MentionLink(it.mention.id, it.mention.username, it.mention.displayName, it.start, it.end) }

    fun displayText(): String = text

    fun isSearching(): Boolean = searchStart >= 0

    /** The "@query" being typed, as it stands in the text, and where it starts. */
    val hasPartialMention: Boolean get() = isSearching()
    val partialMentionStart: Int get() = searchStart
    val partialMentionText: String get() = if (isSearching()) text.substring(searchStart, searchEnd) else ""

    /** The words typed after the "@", without it. */
    fun searchQuery(): String = if (isSearching()) text.substring(searchStart + 1, searchEnd) else ""

    /**
     * Checks an edit that would turn the text into [newText]. An edit that changes characters of a
     * mention removes that whole mention instead, keeps the rest of the text as it was, and
     * returns the cursor offset to use (where the mention stood). An edit that leaves every
     * mention whole returns -1 and changes nothing.
     */
    fun resolveMentionSelection(newText: String, selectionStart: Int, selectionEnd: Int): Int {
        val (changeStart, oldChangeEnd, _) = diff(newText)
        if (changeStart == oldChangeEnd && changeStart == text.length && newText.length == text.length) return -1
        val touched = spans.filter { span ->
            if (changeStart == oldChangeEnd) changeStart > span.start && changeStart < span.end
            else changeStart < span.end && oldChangeEnd > span.start
        }
        if (touched.isEmpty()) return -1
        var firstStart = -1
        touched.sortedByDescending { it.start }.forEach { span ->
            removeSpan(span)
            firstStart = span.start
        }
        cursor = firstStart
        clearSearch()
        return firstStart
    }

    /**
     * Takes [newText] as the new text: mentions after the edit move with it, and the word at the
     * cursor starts a profile search when it begins with "@" (for the Flipboard service only,
     * whose profiles can be mentioned).
     */
    fun updateText(newText: String, selectionStart: Int, selectionEnd: Int, isFlipboardService: Boolean) {
        val (changeStart, oldChangeEnd, newChangeEnd) = diff(newText)
        val delta = newChangeEnd - oldChangeEnd
        spans.removeAll { it.start < oldChangeEnd && it.end > changeStart && changeStart != oldChangeEnd }
        spans.filter { it.start >= oldChangeEnd }.forEach { it.start += delta }
        text = newText
        cursor = selectionEnd.coerceIn(0, text.length)
        clearSearch()
        if (isFlipboardService && selectionStart == selectionEnd) {
            findQueryAt(cursor)
        }
    }

    /**
     * Puts [mention] in place of the query being typed, or at the cursor when there is none,
     * followed by a space when [shouldInsertSpace]. Returns the cursor offset after it.
     */
    fun insertMention(mention: Mention, shouldInsertSpace: Boolean = false): Int {
        val label = labelOf(mention)
        val start = if (isSearching()) searchStart else cursor.coerceIn(0, text.length)
        val end = if (isSearching()) searchEnd else start
        val inserted = if (shouldInsertSpace) "$label " else label
        val delta = inserted.length - (end - start)
        spans.filter { it.start >= end }.forEach { it.start += delta }
        text = text.substring(0, start) + inserted + text.substring(end)
        spans.add(MentionSpan(start, label.length, mention))
        clearSearch()
        cursor = start + inserted.length
        return cursor
    }

    /** Removes [mention] and the characters that stand for it. */
    fun removeMention(mention: Mention) {
        spans.filter { it.mention.id == mention.id }.sortedByDescending { it.start }.forEach { removeSpan(it) }
        cursor = cursor.coerceAtMost(text.length)
        clearSearch()
    }

    private fun removeSpan(span: MentionSpan) {
        spans.remove(span)
        text = text.removeRange(span.start, span.end)
        spans.filter { it.start >= span.end }.forEach { it.start -= span.length }
    }

    private fun clearSearch() {
        searchStart = -1
        searchEnd = -1
    }

    /** The query is the "@" and the non-blank characters up to [position], outside any mention. */
    private fun findQueryAt(position: Int) {
        var i = position - 1
        while (i >= 0 && !text[i].isWhitespace() && text[i] != '@') i--
        if (i < 0 || text[i] != '@') return
        if (i > 0 && !text[i - 1].isWhitespace()) return
        if (spans.any { i >= it.start && i < it.end }) return
        searchStart = i
        searchEnd = position
    }

    /**
     * The changed part between the text and [newText]: its start, its end in the old text and its
     * end in the new text.
     */
    private fun diff(newText: String): Triple<Int, Int, Int> {
        val old = text
        var prefix = 0
        val max = minOf(old.length, newText.length)
        while (prefix < max && old[prefix] == newText[prefix]) prefix++
        var suffix = 0
        while (suffix < max - prefix && old[old.length - 1 - suffix] == newText[newText.length - 1 - suffix]) suffix++
        return Triple(prefix, old.length - suffix, newText.length - suffix)
    }

    companion object {
        /** How a mention reads in the text: "@username", or the name when there is no username. */
        fun labelOf(mention: Mention): String =
            if (mention.username.isNotBlank()) "@${mention.username}" else mention.displayName

        /**
         * The state of a text that came from the server: each link with a range [start, length]
         * inside [text] is a mention of the profile it links.
         */
        fun from(text: String?, sectionLinks: List<ValidSectionLink>?): MentionTextState {
            val state = MentionTextState(text ?: "")
            val length = state.text.length
            sectionLinks?.forEach { link ->
                val range = link.range ?: return@forEach
                if (range.size < 2) return@forEach
                val start = range[0]
                val count = range[1]
                if (start < 0 || count <= 0 || start + count > length) return@forEach
                if (state.spans.any { start < it.end && start + count > it.start }) return@forEach
                val mention = Mention(
                    id = link.remoteid,
                    displayName = link.title ?: link.authorDisplayName ?: "",
                    username = link.username ?: "",
                    avatarUrl = link.image?.urlsBySize?.maxByOrNull { it.first }?.second,
                    description = link.description,
                    url = link.url,
                )
                state.spans.add(MentionSpan(start, count, mention))
            }
            return state
        }
    }
}
