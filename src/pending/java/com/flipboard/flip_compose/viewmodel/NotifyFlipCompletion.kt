/*
 * Runs after a flip attempt. When a tracker is set, it reports the flipped magazines, whether a
 * comment was written and the mention count. It then calls onFailure with the held error, which is
 * null when none was recorded.
 */
package com.flipboard.flip_compose.viewmodel

import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class NotifyFlipCompletion(
    private val model: CreateFlipViewModel,
    private val magazines: List<Magazine>,
    private val mentionInputs: List<MentionLink>,
    private val onFailure: (Throwable?) -> Unit, errorHolder: Ref.ObjectRef<Throwable?>,
) : suspend (CoroutineScope) -> Unit {

    private val errorHolder = errorHolder
    override suspend fun invoke(scope: CoroutineScope) {
        model.flipTracker?.trackFlip(magazines, model.comment.isNotEmpty(), mentionInputs.size)
        onFailure(this.errorHolder.element)
    }
}
