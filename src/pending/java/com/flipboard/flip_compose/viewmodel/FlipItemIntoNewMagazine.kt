/*
 * Flips one piece of content into a single magazine found by remote id, then hands the outcome to
 * NotifyFlipCompletion on the main dispatcher. A missing magazine, a network failure or a false
 * result each store a Throwable in a shared Ref, which the notifier later passes to onFailure. On
 * success the magazine is added to the flipped list instead. The loading flag is cleared at the
 * end of invoke.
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

internal class FlipItemIntoNewMagazine(
    private val mentionInputs: List<MentionLink>,
    private val magazines: suspend () -> List<Magazine>,
    private val model: CreateFlipViewModel,
    private val content: String,
    private val sectionName: String,
    private val targetKey: String,
    private val onFailure: (Throwable?) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    // Serialize the mentions for the request
    override suspend fun invoke(scope: CoroutineScope) {
        val userMentions = mentionInputs.map { JsonProvider.json().c(MentionLink.serializer(), it) }
        val errorHolder = Ref.ObjectRef<Throwable?>()
        val flippedMagazines = mutableListOf<Magazine>()
        // magazines() is called once, and targetKey must equal remoteId exactly; the first match
        // wins.
        val magazine = magazines().find { it.remoteId == targetKey }
        if (magazine == null) {
            // Handle error if the destination magazine isn't found.
            errorHolder.element = NullPointerException("New magazine info was not found")
        } else {
            val flapService = model.flapService
            val composeResult = flapService.shareWithComments(
                model.comment,
                content,
                magazine.target,
                sectionName,
                magazine.title,
                model.configProvider.userId,
                magazine.imageUrl,
                userMentions
            )
            when (composeResult) {
                is NetworkResult.Failure -> { // Handle failure result
                    errorHolder.element = composeResult.error
                }
                is NetworkResult.Success -> { // Handle success result
                    // The cast assumes a successful shareWithComments call yields a
                    // StringFlapResult; any other value throws ClassCastException here.
                    val stringResult = composeResult.value as StringFlapResult

                    if (stringResult.success) {
                        flippedMagazines.add(magazine)
                    } else {
                        errorHolder.element = RuntimeException("Flap returned false")
                    }
                }
                else -> {}
            }
        }
        // The notifier gets the same list and Ref objects, so it sees whatever they hold when it
        // runs.
        scope.launch(context = Dispatchers.Main) {
            NotifyFlipCompletion(
                model, flippedMagazines, mentionInputs, onFailure, errorHolder
            ).invoke(scope);

        }
        model.isLoading.value = false
    }

}
