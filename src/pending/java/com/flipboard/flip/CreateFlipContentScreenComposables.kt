/*
 * Defines ten singleton composable lambdas. Each one is a composableLambdaInstance wrapped around
 * a data object, and that object's invoke draws one fixed piece of UI. Every invoke first tests
 * its changed-bits argument and the composer's skipping flag, and if both allow it, it calls
 * skipToGroupEnd and returns. Otherwise it wraps its body in traceEventStart/traceEventEnd, but
 * only while tracing is on. The bodies draw a 12 dp spacer, nothing at all, or one flip content
 * row (status, website, article, loading or error) filled with fixed sample values and a no-op
 * remove callback. No state is shared between the objects.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R

/**
 * Each property below casts the result of composableLambdaInstance to a plain function type, and
 * that cast is unchecked. The annotation on the object silences the warning for all ten properties
 * at once.
 */
@Suppress("UNCHECKED_CAST")
object CreateFlipContentScreenComposables {
    /**
     * The integer key is the same value the wrapped object passes to traceEventStart, so the two
     * must be changed together. Passing false as the tracked argument creates the lambda instance
     * untracked. This property's type has a LazyItemScope first parameter, so it can serve as lazy
     * list item content.
     */
    val itemLambda1 = composableLambdaInstance(570015145, false, CreateFlipContentItemLambda) as (LazyItemScope, Composer, Int) -> Unit
    /**
     * From this property on, each lambda takes only a Composer and the changed bits, with no scope
     * receiver.
     */
    val emptyLambda2 = composableLambdaInstance(-244253264, false, EmptyLambda) as (Composer, Int) -> Unit
    val captionLambda3 = composableLambdaInstance(-490710705, false, CaptionLambda) as (Composer, Int) -> Unit
    val captionlessLambda4 = composableLambdaInstance(-1831830556, false, CaptionlessLambda) as (Composer, Int) -> Unit
    val titleLambda5 = composableLambdaInstance(-10063859, false, TitleLambda) as (Composer, Int) -> Unit
    val articleLambda6 = composableLambdaInstance(365591682, false, ArticleLambda) as (Composer, Int) -> Unit
    val processingLambda7 = composableLambdaInstance(-2045377062, false, ProcessingStateLambda) as (Composer, Int) -> Unit
    val errorImageLambda8 = composableLambdaInstance(-164226356, false, ErrorImageStateLambda) as (Composer, Int) -> Unit
    val flipStateLambda9 = composableLambdaInstance(1013463559, false, FlipStateLambda) as (Composer, Int) -> Unit
    val errorStateLambda10 = composableLambdaInstance(1810791103, false, ErrorStateLambda) as (Composer, Int) -> Unit

    /**
     * Takes the lazy item scope first, then the composer and the changed bits. The body never
     * reads the scope.
     */
    internal data object CreateFlipContentItemLambda : (LazyItemScope, Composer, Int) -> Unit {
        override fun invoke(scope: LazyItemScope, composer: Composer, i: Int) {
            // Skips only when the masked bits equal 16 and the composer reports skipping. For
            // example, i = 16 gives 16 and 0x51 = 16, so it may skip. i = 17 gives 17, so the
            // spacer is emitted.
            if ((i and 0x51) == 16 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                // The trace event uses the same key as the lambda instance, and -1 as the dirty
                // value.
                if (isTraceInProgress()) {
                    traceEventStart(
                        570015145,
                        i,
                        -1,
                        "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda-1.<anonymous> (CreateFlipContentScreen.kt:206)"
                    )
                }

                // A fixed 12 dp Spacer is the whole output of this item. It only adds a vertical
                // gap in the lazy list.
                Spacer(
                    Modifier.height(12.dp),
                    composer,
                    6
                )
                // The end event has its own isTraceInProgress check instead of a saved flag.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }

    /**
     * Emits no UI: only the skip check and the optional trace pair run. It can be passed wherever
     * a composable slot needs filling with nothing.
     */
    internal data object EmptyLambda : (Composer, Int) -> Unit {
        override fun invoke(composer: Composer, i: Int) {
            // Same skip test as the other no-scope lambdas. For example, i = 2 gives 2 and 0xB =
            // 2, so it may skip. i = 3 gives 3, so the body runs.
            if ((i and 0xB) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -244253264,
                        i,
                        -1,
                        "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda-2.<anonymous> (CreateFlipContentScreen.kt:794)"
                    )
                }
                // Closes the trace section opened above. Because the body is empty, nothing is
                // composed between the two calls.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }

    /**
     * Draws a sample existing-status row whose hasMedia flag is true.
     */
    internal data object CaptionLambda : (Composer, Int) -> Unit {
        override fun invoke(composer: Composer, i: Int) {
            if ((i and 0xB) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -490710705,
                        i,
                        -1,
                        "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda-3.<anonymous> (CreateFlipContentScreen.kt:843)"
                    )
                }
                // The status item uses fixed placeholder text, empty strings for every id and URL,
                // and 0 for flippedAt. Its only difference from CaptionlessLambda's item is
                // hasMedia.
                showExistingStatus(
                    statusItem = FlipContentItem.ExistingStatus(
                        itemId = "",
                        caption = "Caption",
                        hasMedia = true,
                        flipName = "Flip Name",
                        attribution = "Author Name",
                        mediaUrl = "",
                        thumbnailUrl = "",
                        destinationUrl = "",
                        flippedAt = 0L,
                    ),
                    removeCaptionItem = NoOpCaptionAction,
                    composer = composer,
                    replyItem = 48
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

        /**
         * The remove callback does nothing, so pressing remove on this sample row has no effect.
         */
        private data object NoOpCaptionAction : Function0<Unit> {
            override fun invoke() {}
        }
    }

    /**
     * Draws the same existing-status row as CaptionLambda, but with hasMedia set to false.
     */
    internal data object CaptionlessLambda : (Composer, Int) -> Unit {
        override fun invoke(composer: Composer, i: Int) {
            if ((i and 0xB) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1831830556,
                        i,
                        -1,
                        "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda-4.<anonymous> (CreateFlipContentScreen.kt:867)"
                    )
                }
                // The caption text here is still the placeholder "Caption". Only hasMedia
                // distinguishes this row from the one in CaptionLambda.
                showExistingStatus(
                    statusItem = FlipContentItem.ExistingStatus(
                        itemId = "",
                        caption = "Caption",
                        hasMedia = false,
                        flipName = "Flip Name",
                        attribution = "Author Name",
                        mediaUrl = "",
                        thumbnailUrl = "",
                        destinationUrl = "",
                        flippedAt = 0L,
                    ),
                    removeCaptionItem = NoOpCaptionlessAction,
                    composer = composer,
                    replyItem = 48
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

        /**
         * A no-op remove callback, kept separate from CaptionLambda's own.
         */
        private data object NoOpCaptionlessAction : Function0<Unit> {
            override fun invoke() {}
        }
    }

    /**
     * Draws a sample selected-website row through showSelectedWebsite.
     */
    internal data object TitleLambda : (Composer, Int) -> Unit {
        override fun invoke(composer: Composer, i: Int) {
            if ((i and 0xB) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -10063859,
                        i,
                        -1,
                        "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda-5.<anonymous> (CreateFlipContentScreen.kt:891)"
                    )
                }
                // The website has placeholder title, description, author and publisher text. The
                // url, thumbnailUrl and primaryImageUrl fields are empty and flippedAt is 0, so
                // any image loading receives empty URLs.
                showSelectedWebsite(
                    website = FlipContentItem.SelectedWebsite(
                        url = "",
                        title = "Title",
                        description = "Description",
                        author = "Author",
                        thumbnailUrl = "",
                        publisherName = "Publisher Name",
                        primaryImageUrl = "",
                        flippedAt = 0L,
                    ),
                    removeWebsite = NoOpTitleAction,
                    composer = composer,
                    replyItem = 48
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

        /**
         * A no-op removeWebsite callback.
         */
        private data object NoOpTitleAction : Function0<Unit> {
            override fun invoke() {}
        }
    }

    /**
     * Draws a sample existing-article row through showExistingArticle.
     */
    internal data object ArticleLambda : (Composer, Int) -> Unit {
        override fun invoke(composer: Composer, i: Int) {
            if ((i and 0xB) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        365591682,
                        i,
                        -1,
                        "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda-6.<anonymous> (CreateFlipContentScreen.kt:914)"
                    )
                }
                // The article fields carry the placeholder strings exactly as shown: flipName is
                // "Article Title" and flipAttribution is "Flip Name". Every id and URL is empty
                // and flippedAt is 0.
                showExistingArticle(
                    article = FlipContentItem.ExistingArticle(
                        itemId = "",
                        imageUrl = "",
                        flipName = "Article Title",
                        flipAttribution = "Flip Name",
                        itemAttribution = "Item Attribution",
                        mediaUrl = "",
                        thumbnailUrl = "",
                        destinationUrl = "",
                        flippedAt = 0L,
                    ),
                    removeArticleItem = NoOpArticleAction,
                    composer = composer,
                    replyItem = 48
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

        /**
         * A no-op removeArticleItem callback.
         */
        private data object NoOpArticleAction : Function0<Unit> {
            override fun invoke() {}
        }
    }

    /**
     * Draws a loading row with the processing title and description.
     */
    internal data object ProcessingStateLambda : (Composer, Int) -> Unit {
        override fun invoke(composer: Composer, i: Int) {
            if ((i and 0xB) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -2045377062,
                        i,
                        -1,
                        "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda-7.<anonymous> (CreateFlipContentScreen.kt:938)"
                    )
                }
                // Both texts are read with stringResource through the current composer, so they
                // follow the app's locale. This and the other three loading/error lambdas pass 384
                // as replyItem, while the item rows above pass 48.
                showProcessingItemLoading(
                    title = stringResource(
                        R.string.flip_compose_loading_state_processing_title,
                        composer,
                        0
                    ),
                    description = stringResource(
                        R.string.flip_compose_loading_state_processing_description,
                        composer,
                        0
                    ),
                    removeItem = NoOpProcessingAction,
                    composer = composer,
                    replyItem = 384
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

        /**
         * A no-op removeItem callback for the loading row.
         */
        private data object NoOpProcessingAction : Function0<Unit> {
            override fun invoke() {}
        }
    }

    /**
     * Draws an error row for an image, using showProcessingItemError.
     */
    internal data object ErrorImageStateLambda : (Composer, Int) -> Unit {
        override fun invoke(composer: Composer, i: Int) {
            if ((i and 0xB) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -164226356,
                        i,
                        -1,
                        "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda-8.<anonymous> (CreateFlipContentScreen.kt:953)"
                    )
                }
                // The title resource is the same one ErrorStateLambda uses, and only the
                // description resource is image-specific. Changing that shared title string
                // changes both error rows.
                showProcessingItemError(
                    title = stringResource(
                        R.string.flip_compose_loading_state_error_title,
                        composer,
                        0
                    ),
                    description = stringResource(
                        R.string.flip_compose_loading_state_error_image_description,
                        composer,
                        0
                    ),
                    removeItem = NoOpErrorImageAction,
                    composer = composer,
                    replyItem = 384
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

        /**
         * A no-op removeItem callback for the image error row.
         */
        private data object NoOpErrorImageAction : Function0<Unit> {
            override fun invoke() {}
        }
    }

    /**
     * Uses the same showProcessingItemLoading call as ProcessingStateLambda and differs only in
     * its two string resources.
     */
    internal data object FlipStateLambda : (Composer, Int) -> Unit {
        override fun invoke(composer: Composer, i: Int) {
            if ((i and 0xB) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1013463559,
                        i,
                        -1,
                        "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda-9.<anonymous> (CreateFlipContentScreen.kt:968)"
                    )
                }
                // Title and description come from the flip loading-state resources instead of the
                // processing ones.
                showProcessingItemLoading(
                    title = stringResource(
                        R.string.flip_compose_loading_state_flip_title,
                        composer,
                        0
                    ),
                    description = stringResource(
                        R.string.flip_compose_loading_state_flip_description,
                        composer, 0
                    ),
                    removeItem = NoOpFlipAction,
                    composer = composer,
                    replyItem = 384
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

        /**
         * A no-op removeItem callback for the flip loading row.
         */
        private data object NoOpFlipAction : Function0<Unit> {
            override fun invoke() {}
        }
    }

    /**
     * Draws an error row for a web item, with a formatted description.
     */
    internal data object ErrorStateLambda : (Composer, Int) -> Unit {
        override fun invoke(composer: Composer, i: Int) {
            if ((i and 0xB) == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1810791103,
                        i,
                        -1,
                        "com.flipboard.flip.ComposableSingletons\$CreateFlipContentScreenKt.lambda-10.<anonymous> (CreateFlipContentScreen.kt:983)"
                    )
                }
                // The description uses the formatting form of stringResource, which takes an
                // argument array. Here "twitter.com" is the single format argument, and the last
                // flag is 64 instead of the 0 used by the plain calls. The title reuses the shared
                // error title resource.
                showProcessingItemError(
                    title = stringResource(
                        R.string.flip_compose_loading_state_error_title,
                        composer,
                        0
                    ),
                    description = stringResource(
                        R.string.flip_compose_loading_state_error_web_description_format,
                        arrayOf("twitter.com"),
                        composer,
                        64
                    ),
                    removeItem = NoOpErrorAction,
                    composer = composer,
                    replyItem = 384
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }

        /**
         * A no-op removeItem callback for the web error row. Like every other action object in
         * this file, it has no side effects.
         */
        private data object NoOpErrorAction : Function0<Unit> {
            override fun invoke() {}
        }
    }
}
