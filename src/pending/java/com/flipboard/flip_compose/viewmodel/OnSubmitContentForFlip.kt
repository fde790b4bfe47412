/*
 * Submits content either as flips into several magazines or, for any other share target, as one
 * compose call, then notifies completion on the main dispatcher. The share target name read from
 * the model picks the branch. Every failure writes into one shared Ref, so a later failure
 * replaces an earlier one and only the last error reaches onFailure. Magazines whose share
 * succeeds are collected and passed, with the Ref, to NotifySubmitCompletion.
 */
package com.flipboard.flip_compose.viewmodel

import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink
import com.flipboard.networking.flap.data.StringFlapResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import network.NetworkResult
import serialization.JsonProvider
import sharing.ShareTarget

internal class OnSubmitContentForFlip(
    private val mentionInputs: List<MentionLink>,
    private val model: CreateFlipViewModel,
    private val sectionName: String,
    private val magazine: Magazine?,
    private val selectedMagazines: List<Magazine>,
    private val extraMagazines: List<Magazine>,
    private val content: String,
    private val onFailure: (Throwable?) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    // Serialize the mentions for the request
    override suspend fun invoke(scope: CoroutineScope) {
        val userMentions = mentionInputs.map { JsonProvider.json().c(MentionLink.serializer(), it) }

        val flippedMagazines = mutableListOf<Magazine>()
        val errorHolder = Ref.ObjectRef<Throwable?>()
        val subjSubTextTuple = model.shareTarget
        val service = model.flapService
        if (subjSubTextTuple == ShareTarget.flipboard.name) {
            // Each selected id is shared separately and in order, and one failing id does not stop
            // the rest. Example: for ids A and B where A succeeds and B fails, the result is
            // flipped [A] with B's error.
            model.selectedMagazineIds.forEach { id ->
                val selectedMagazine = (if (magazine != null && magazine.remoteId == id) magazine else null) ?: selectedMagazines.find { it.remoteId == id } ?: extraMagazines.find { it.remoteId == id }
                // An id resolves first to the passed magazine, then to selectedMagazines, then to
                // extraMagazines. An id found in none of them is skipped without recording an
                // error.
                if (selectedMagazine == null) {
                    return@forEach
                }
                val composeResult = service.shareWithComments(
                    model.comment,
                    content,
                    selectedMagazine.target,
                    sectionName,
                    selectedMagazine.title,
                    model.configProvider.userId,
                    selectedMagazine.imageUrl,
                    userMentions
                )
                when (composeResult) {
                    is NetworkResult.Failure -> { // Handle failure result
                        errorHolder.element = composeResult.error
                    }
                    is NetworkResult.Success -> { // Handle success result
                        val stringResult = composeResult.value as StringFlapResult

                        // A success response whose flag is false still counts as an error, even
                        // though the network call itself succeeded.
                        if (stringResult.success) {
                            flippedMagazines.add(selectedMagazine)
                        } else {
                            errorHolder.element = RuntimeException("Flap returned false")
                        }
                    }
                    else -> {}
                }
            }
        } else {
            // The share target name itself is sent as the compose type. A null target makes no
            // request and leaves the error unset.
            subjSubTextTuple?.let { type ->
                val composeResult = service.compose(
                    model.comment,
                    type,
                    sectionName,
                    null,
                    userMentions
                )
                when (composeResult) {
                    is NetworkResult.Failure -> { // Handle failure result
                        errorHolder.element = composeResult.error
                    }
                    is NetworkResult.Success -> { // Handle success result
                        val stringResult = composeResult.value as StringFlapResult

                        // No magazine is recorded in this branch, so the flipped list stays empty.
                        if (!stringResult.success) {
                            errorHolder.element = RuntimeException("Flap returned false")
                        }
                    }
                    else -> {}
                }
            }
        }
        // Runs the notifier on the main dispatcher with the same list and Ref, so it sees every
        // result recorded above.
        scope.launch(context = Dispatchers.Main) {
            NotifySubmitCompletion(
                subjSubTextTuple ?: "", model, flippedMagazines, mentionInputs, onFailure, errorHolder
            ).invoke(this);
        }
        model.isLoading.value = false
    }

}
