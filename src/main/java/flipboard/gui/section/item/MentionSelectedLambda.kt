/*
 * Binds a commentary to the social bar so a picked mention is reported together with the
 * commentary it came from.
 */
package flipboard.gui.section.item

import com.flipboard.data.models.Commentary
import mentions.Mention

internal class MentionSelectedLambda(
    private val socialBar: ItemSocialBar,
    private val commentary: Commentary
) : (Mention) -> Unit {
    override fun invoke(selectedMention: Mention) {
        socialBar.onMentionSelected(commentary = commentary, mention = selectedMention)
    }
}
