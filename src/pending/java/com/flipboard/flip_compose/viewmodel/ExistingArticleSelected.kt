/*
 * Emits one selection event on the view model's events when invoked: a media event for images,
 * otherwise an article event. Both events carry the same caption, description, image, source,
 * publisher and id values. The branch only decides which URL, and which extra value, goes with
 * them.
 */
package com.flipboard.flip_compose.viewmodel

import events.CreateFlipEvent
import kotlinx.coroutines.CoroutineScope

internal class ExistingArticleSelected(
    private val isImage: Boolean,
    private val model: CreateFlipViewModel,
    private val targetType: String?,
    private val sectionName: String,
    private val mediaUrl: String,
    private val caption: String,
    private val description: String,
    private val imageUrl: String,
    private val sourceUrl: String,
    private val publisher: String,
    private val id: Long,
    private val articleUrl: String,
    private val articleTitle: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The branch is chosen by isImage, not targetType. articleUrl and articleTitle are unused
        // here, and mediaUrl is unused in the else branch. The media event's fourth argument is
        // true only when targetType is exactly "image", so a null targetType gives false.
        if (isImage) {
            model.events.emit(
                CreateFlipEvent.MediaSelected(
                    sectionName,
                    mediaUrl,
                    targetType == "image",
                    caption,
                    description,
                    imageUrl,
                    sourceUrl,
                    publisher,
                    id,
                )
            )
        } else {
            model.events.emit(
                CreateFlipEvent.ArticleSelected(
                    sectionName,
                    articleUrl,
                    articleTitle,
                    caption,
                    description,
                    imageUrl,
                    sourceUrl,
                    publisher,
                    id,
                )
            )
        }
    }
}
