package commentary

import mentionmodel.MentionTextState

/**
 * Comments the user began and did not send, by item id, kept while the app runs so that opening
 * the same item's comments again puts the text back.
 */
object CommentDrafts {
    private val drafts = HashMap<String, MentionTextState>()

    @Synchronized
    fun get(itemId: String): MentionTextState? = drafts[itemId]

    /** Keeps [draft] for [itemId]; a blank draft forgets the one kept before. */
    @Synchronized
    fun save(itemId: String, draft: MentionTextState) {
        if (draft.displayText().isBlank()) drafts.remove(itemId) else drafts[itemId] = draft
    }
}
