/*
 * Finishes a submit. It tracks the flip only when targetType equals the flipboard share target's
 * name, then always calls onFailure with the Ref's current error, which is null after a clean run.
 */
package com.flipboard.flip_compose.viewmodel

import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import sharing.ShareTarget

internal class NotifySubmitCompletion(
    private val targetType: String,
    private val model: CreateFlipViewModel,
    private val magazines: List<Magazine>,
    private val mentionInputs: List<MentionLink>,
    private val onFailure: (Throwable?) -> Unit, errorHolder: Ref.ObjectRef<Throwable?>,
) : suspend (CoroutineScope) -> Unit {

    private val errorHolder = errorHolder
    override suspend fun invoke(scope: CoroutineScope) {
        // Any other share target still reaches onFailure below but records no tracking.
        if (targetType == ShareTarget.flipboard.name) {
            model.flipTracker?.trackFlip(magazines, model.comment.isNotEmpty(), mentionInputs.size)
        }
        onFailure(this.errorHolder.element)
    }
}
