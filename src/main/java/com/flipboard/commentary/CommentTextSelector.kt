/*
 * Selector returning a commentary's text; throws NullPointerException when text is null.
 */
package com.flipboard.commentary

import com.flipboard.data.models.Commentary

internal object CommentTextSelector : Function1<Commentary, String> {
    override fun invoke(it: Commentary): String {
        return it.text!!
    }
}
