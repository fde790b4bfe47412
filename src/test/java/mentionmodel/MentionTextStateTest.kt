/*
 * Checks MentionTextState, which tracks a text field's typed @-query and the mention spans placed
 * in it. updateText feeds it each edit together with its selection, and insertMention replaces the
 * active query. resolveMentionSelection and later updateText calls move or delete spans as the
 * text around them changes. from and toSegments convert between stored links and the state.
 */
package mentionmodel

import com.flipboard.data.models.ValidSectionLink
import mentions.Mention
import mentions.toSegments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MentionTextStateTest {
    private val ann = Mention(id = "u1", displayName = "Ann Lee", username = "ann")

    @Test
    fun typingAtStartsASearchAndPickingReplacesTheQuery() {
        val state = MentionTextState()
        // Cursor 6 sits just after "@an", so the query is the text after the @.
        state.updateText("hi @an", 6, 6, isFlipboardService = true)
        assertTrue(state.isSearching())
        assertEquals("an", state.searchQuery())

        // "@an", three characters from index 3, becomes "@ann " and the cursor lands at 3 + 5 = 8,
        // after the space.
        val cursor = state.insertMention(ann, shouldInsertSpace = true)
        assertEquals("hi @ann ", state.displayText())
        assertEquals(8, cursor)
        assertFalse(state.isSearching())
        assertEquals(listOf(ann), state.mentions)
    }

    @Test
    fun noSearchForOtherServicesOrInsideAWord() {
        val state = MentionTextState()
        state.updateText("hi @an", 6, 6, isFlipboardService = false)
        assertFalse(state.isSearching())
        // An @ directly after a letter, as in a mail address, starts no search.
        state.updateText("mail@an", 7, 7, isFlipboardService = true)
        assertFalse(state.isSearching())
    }

    @Test
    fun editsBeforeAMentionMoveItAndEditsInsideItRemoveIt() {
        val state = MentionTextState()
        state.updateText("@a", 2, 2, true)
        state.insertMention(ann, true)
        assertEquals("@ann ", state.displayText())

        // Text typed in front shifts the mention.
        assertEquals(-1, state.resolveMentionSelection("Hey @ann ", 4, 4))
        state.updateText("Hey @ann ", 4, 4, true)
        assertEquals(4, state.mentionSpans.single().start)

        // Deleting a character of the mention takes the whole mention out.
        val cursor = state.resolveMentionSelection("Hey @an ", 7, 7)
        assertEquals(4, cursor)
        assertEquals("Hey  ", state.displayText())
        assertTrue(state.mentions.isEmpty())
    }

    @Test
    fun removeMentionDropsItsText() {
        val state = MentionTextState()
        // removeMention below deletes the span's "@ann" and keeps the rest of the text.
        state.insertMention(ann, false)
        state.updateText("@ann hello", 10, 10, true)
        state.removeMention(ann)
        assertEquals(" hello", state.displayText())
    }

    @Test
    fun fromPlacesLinksByTheirRange() {
        // range holds the start, then the length: 6 and 4 cover "@ann" in "Hello @ann!", so the
        // span ends at 10.
        val link = ValidSectionLink(remoteid = "flipboard/user%2F1", title = "Ann Lee", username = "ann", range = listOf(6, 4))
        // This link starts at 40, past the 11-character text, so it is dropped and a single span
        // remains.
        val outOfRange = ValidSectionLink(remoteid = "x", range = listOf(40, 3))
        val state = MentionTextState.from("Hello @ann!", listOf(link, outOfRange))
        val span = state.mentionSpans.single()
        assertEquals(6, span.start)
        assertEquals(10, span.end)
        assertEquals("flipboard/user%2F1", span.mention.id)
        assertEquals("ann", span.mention.username)
    }

    @Test
    fun aQueryTypedBeforeTwoMentionsIsShownOnceInOrder() {
        val state = MentionTextState()
        state.updateText("hi ", 3, 3, true)
        state.insertMention(ann, true)
        state.insertMention(Mention(id = "u2", displayName = "Bob", username = "bob"), true)
        // The "@z" typed at the front is an open query, and toSegments must yield it once, with
        // the mentions after it kept in order.
        state.updateText("@z hi @ann @bob ", 2, 2, true)
        assertEquals("@z hi @ann @bob ", state.toSegments().joinToString("") { it.item })
    }
}
