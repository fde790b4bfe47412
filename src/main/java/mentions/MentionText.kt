/*
 * Turns a MentionTextState into tagged text ranges and then into a styled, clickable
 * AnnotatedString. toSegments picks plain text, a lone partial mention, or buildSegments, which
 * walks confirmed mentions by offset and slots the partial mention in through
 * partialMentionSegment. applyStyles reads each range's tag to choose a style and attaches mention
 * labels as string annotations, which handleMentionClick later matches against a list of mentions
 * by label.
 */
package mentions

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import mentionmodel.MentionTextState
import mentions.Mention

/**
 * Converts the [MentionTextState] into a list of [AnnotatedString.Range] segments that
 * can be rendered by Compose text composables.
 */
fun MentionTextState.toSegments(): List<AnnotatedString.Range<String>> {
    val fullText = text
    // Keys are start offsets; if two spans share a start, associate keeps the later mention, so
    // only one range is emitted for that offset.
    val mentionSequence = mentionSpans.associate { it.start to it.mention }

    return when {
        // With no confirmed mentions, the partial mention is laid out from offset 0 and whatever
        // follows its end becomes one "text" range; for "hi @bo!" with partial "@bo" at 3 this
        // gives "hi " 0..3, "@bo" 3..6 and "!" 6..7.
        mentionSequence.isEmpty() && hasPartialMention -> {
            val (pendingSegments, consumed) = partialMentionSegment(this, currentIndex = 0)
            buildList {
                addAll(pendingSegments)
                if (consumed < fullText.length) {
                    add(
                        AnnotatedString.Range(
                            fullText.substring(consumed),
                            consumed,
                            fullText.length,
                            "text"
                        )
                    )
                }
            }
        }

        mentionSequence.isNotEmpty() -> buildSegments(mentionSequence, this)

        else -> listOf(
            AnnotatedString.Range(
                fullText,
                0,
                fullText.length,
                "text"
            )
        )
    }
}

/**
 * Walks mentions by ascending offset. Gaps become "text" ranges. Each mention spans its label's
 * length, for example offset 3 with label "@ab" gives 3..6, and the next text starts at 6.
 */
private fun buildSegments(
    mentionSequence: Map<Int, Mention>,
    mentionsString: MentionTextState
): List<AnnotatedString.Range<String>> {
    val segments = mutableListOf<AnnotatedString.Range<String>>()
    val fullText = mentionsString.text

    var currentIndex = 0
    var hasPendingPartial = mentionsString.hasPartialMention

    mentionSequence.keys.sorted().forEach { mentionIndex ->
        val mention = mentionSequence[mentionIndex]

        // The partial mention goes in just before the first mention starting after it, keeping
        // ranges in offset order; for "hi @bo and @al" with the partial at 3 and a mention at 11,
        // this emits "hi " 0..3 and "@bo" 3..6, then the gap " and " 6..11 and the mention 11..14.
        if (hasPendingPartial && mentionIndex > mentionsString.partialMentionStart) {
            val (partialSegments, consumed) = partialMentionSegment(mentionsString, currentIndex)
            segments.addAll(partialSegments)
            currentIndex = consumed
            hasPendingPartial = false
        }

        // When a mention starts at or before currentIndex, as when it directly follows another, no
        // gap range is added.
        if (mentionIndex > currentIndex) {
            val textSegment = fullText.substring(currentIndex, mentionIndex)
            segments.add(
                AnnotatedString.Range(
                    textSegment,
                    currentIndex,
                    mentionIndex,
                    "text"
                )
            )
        }

        val mentionLength = mention?.let { MentionTextState.labelOf(it) }?.length ?: 0
        currentIndex = mentionIndex + mentionLength

        segments.add(
            AnnotatedString.Range(
                mention?.let { MentionTextState.labelOf(it) } ?: "",
                mentionIndex,
                currentIndex,
                "mention"
            )
        )
    }

    // Checks the original flag rather than hasPendingPartial; a partial already emitted in the
    // loop starts before some mention, so its start is below currentIndex and it is not added
    // again.
    if (mentionsString.hasPartialMention && mentionsString.partialMentionStart >= currentIndex) {
        val (partialSegments, consumed) = partialMentionSegment(mentionsString, currentIndex)
        segments.addAll(partialSegments)
        currentIndex = consumed
    }

    if (currentIndex < fullText.length) {
        val remainingText = fullText.substring(currentIndex)
        segments.add(
            AnnotatedString.Range(
                remainingText,
                currentIndex,
                fullText.length,
                "text"
            )
        )
    }

    return segments.toList()
}

private fun partialMentionSegment(
    mentionsString: MentionTextState,
    currentIndex: Int
): Pair<List<AnnotatedString.Range<String>>, Int> {
    val localSegments = mutableListOf<AnnotatedString.Range<String>>()
    val partialStart = mentionsString.partialMentionStart
    val partialEnd = mentionsString.partialMentionStart + mentionsString.partialMentionText.length

    if (partialStart > currentIndex) {
        localSegments.add(
            AnnotatedString.Range(
                mentionsString.text.substring(currentIndex, partialStart),
                currentIndex,
                partialStart,
                "text"
            )
        )
    }

    localSegments.add(
        AnnotatedString.Range(
            mentionsString.partialMentionText,
            partialStart,
            partialEnd,
            "partial_mention"
        )
    )

    return Pair(localSegments.toList(), partialEnd)
}

fun List<AnnotatedString.Range<String>>.toAnnotatedString(
    textStyle: TextStyle, textColor: Color, mentionColor: Color, partialMentionColor: Color? = null,
) = applyStyles(textStyle, textColor, mentionColor, partialMentionColor)

/**
 * Items are appended in list order, so offsets in the result follow item lengths; the start and
 * end stored in each range are not used here.
 */
fun List<AnnotatedString.Range<String>>.applyStyles(
    textStyle: TextStyle,
    textColor: Color,
    mentionColor: Color,
    partialMentionColor: Color? = null,
): AnnotatedString {
    val textSpanStyle = textStyle.copy(color = textColor).toSpanStyle()
    val mentionSpanStyle = textStyle.copy(
        color = mentionColor,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline
    ).toSpanStyle()
    val partialMentionSpanStyle =
        if (partialMentionColor != null) textSpanStyle.copy(color = partialMentionColor) else textSpanStyle

    return buildAnnotatedString {
        this@applyStyles.forEach { segment ->
            when (segment.tag) {
                "partial_mention" -> {
                    pushStringAnnotation(tag = segment.tag, annotation = segment.item)
                    withStyle(partialMentionSpanStyle) { append(segment.item) }
                    pop()
                }

                "mention" -> {
                    // The annotation holds the label so handleMentionClick can map a tap back to a
                    // Mention; pop ends it right after this segment.
                    pushStringAnnotation(tag = segment.tag, annotation = segment.item)
                    withStyle(mentionSpanStyle) { append(segment.item) }
                    pop()
                }

                else -> {
                    withStyle(textSpanStyle) { append(segment.item) }
                }
            }
        }
    }
}

/**
 * Calls [onMentionSelected] when the first annotation at [offset] is a known mention.
 * Returns whether a mention was selected.
 */
fun handleMentionClick(
    annotatedString: AnnotatedString,
    offset: Int,
    mentions: List<Mention>,
    onMentionSelected: (Mention) -> Unit
): Boolean {
    val annotations = annotatedString.getStringAnnotations(
        start = offset,
        end = offset
    ).firstOrNull()

    // Only the first annotation is checked and only the "mention" tag counts, so taps on text or
    // partial mentions return false; the first Mention whose label equals the annotation wins.
    return annotations?.takeIf { it.tag == "mention" }?.let { annotation ->
        val mentionLabel = annotation.item
        mentions.find { MentionTextState.labelOf(it) == mentionLabel }?.let { mention ->
            onMentionSelected(mention)
            true
        } ?: false
    } ?: false
}
