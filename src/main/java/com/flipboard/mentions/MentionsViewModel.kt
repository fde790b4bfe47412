/*
 * Keeps a mention-aware text field in step with a MentionTextState and feeds it mention
 * suggestions from a repository. Each edit goes through onMentionInputTextUpdated, which lets the
 * state either move the cursor to a mention position or take in the edit. It then publishes the
 * new TextFieldValue and state to Compose and restarts a search coroutine. Inserting, removing,
 * appending "@" and clearing all change the same mentions object and republish it. setMentions
 * picks the service mode and seeds the text; without it the mode stays true and the state empty.
 */
package com.flipboard.mentions

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.launch
import mentions.Mention
import mentionmodel.MentionTextState
import mentions.MentionsRepository

class MentionsViewModel(
    private val mentionsRepository: MentionsRepository
) : ViewModel() {
    var isFlipboardService: Boolean = true
        private set

    val textFieldValueState = mutableStateOf(TextFieldValue())

    val suggestions = MutableStateFlow<List<Mention>>(emptyList())

    private var searchJob: Job? = null

    private var mentions = MentionTextState()

    val mentionsState = mutableStateOf(mentions)

    fun setMentions(serviceId: String, initialMentionsString: MentionTextState = MentionTextState()) {
        // Only the exact id "flipboard" sets the flag, which is passed to updateText on every
        // later edit.
        isFlipboardService = serviceId == "flipboard"

        this.mentions = initialMentionsString
        mentionsState.value = initialMentionsString
        // The cursor goes to the end of the seeded text, so "hi @ann" puts it at 7.
        textFieldValueState.value = TextFieldValue(
            mentions.displayText(),
            TextRange(mentions.displayText().length)
        )
    }

    fun observeSuggestions(): Flow<List<Mention>> = suggestions.buffer()

    fun onMentionInputTextUpdated(textFieldValue: TextFieldValue) {
        val selectionStart = textFieldValue.selection.start
        val selectionEnd = textFieldValue.selection.end
        val mentionSelection = mentions.resolveMentionSelection(
            textFieldValue.text,
            selectionStart,
            selectionEnd
        )
        // A non-negative result means the edit landed on a mention. The field then shows the
        // state's own text rather than the typed text, with the cursor at that index. An index
        // past the end resets it to 0, so 12 on a 10-character text gives 0.
        if (mentionSelection > -1) {
            // Reusing the current composition region keeps the keyboard's in-progress word intact.
            val composition = textFieldValueState.value.composition
            textFieldValueState.value = TextFieldValue(
                mentions.displayText(),
                TextRange(if (mentionSelection > mentions.displayText().length) 0 else mentionSelection),
                composition
            )
            mentionsState.value = mentions
        } else {
            mentions.updateText(
                textFieldValue.text,
                selectionStart,
                selectionEnd,
                isFlipboardService
            )
            textFieldValueState.value = textFieldValue
            mentionsState.value = mentions
        }

        // Each edit cancels the previous search job before launching one for the current state, so
        // suggestions follow the latest text.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            if (!mentions.isSearching())
                suggestions.value = emptyList()
            else {
                suggestions.value = mentionsRepository.searchMentions(mentions.searchQuery())
            }
        }
    }

    fun insertMention(
        mention: Mention,
        shouldInsertSpace: Boolean = false,
    ) {
        // Cancelling and emptying suggestions first closes the list before the chosen mention is
        // written in.
        searchJob?.cancel()
        suggestions.value = emptyList()
        val newSelection = mentions.insertMention(mention, shouldInsertSpace)
        val composition = textFieldValueState.value.composition
        textFieldValueState.value = TextFieldValue(
            mentions.displayText(),
            TextRange(newSelection),
            composition
        )
        mentionsState.value = mentions
    }

    fun removeMention(mention: Mention) {
        mentions.removeMention(mention)
        // After a removal the cursor always goes to the end of the remaining text.
        textFieldValueState.value = TextFieldValue(
            mentions.displayText(),
            TextRange(mentions.displayText().length)
        )
        mentionsState.value = mentions
    }

    fun appendAtSymbol() {
        // The cursor is placed right after the appended "@". For example, "hi" becomes "hi@" with
        // the cursor at 3. Going through onMentionInputTextUpdated lets the new
        // "@" start a search.
        val startSelection = textFieldValueState.value.text.length + 1
        val endSelection = startSelection
        onMentionInputTextUpdated(
            textFieldValueState.value.copy(
                text = textFieldValueState.value.text + "@",
                selection = TextRange(startSelection, endSelection),
            )
        )
    }

    fun clear() {
        mentions = MentionTextState()
        suggestions.value = emptyList()
        textFieldValueState.value = TextFieldValue()
        mentionsState.value = mentions
    }
}
