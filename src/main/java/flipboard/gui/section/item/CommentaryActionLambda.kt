/*
 * Forwards a commentary's id, text and magazine target to SocialHelper.showCommentaryActions, as
 * one shared function object.
 */
package flipboard.gui.section.item

import com.flipboard.data.models.Commentary
import flipboard.util.SocialHelper

internal object CommentaryActionLambda : (Commentary) -> Unit {
    override fun invoke(commentary: Commentary) {
        SocialHelper.showCommentaryActions(commentary = commentary.id, commentaryText = commentary.text, userMagazineTarget = commentary.magazineTarget)
    }
}
