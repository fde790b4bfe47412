package com.flipboard.customFeed

import ui.addRssEntryItem
import k0.m_2
import k0.o_2
import w.c_2

/**
 * Renders the entry field from state.state.value on every call and forwards each edit to
 * onQueryChange.
 */
private class AddSourcesSearchField(
    private val state: FeedState2,
    private val label: String,
    private val onQueryChange: (String) -> Unit,
) : Function3<c_2, m_2, Int, Unit> {
    override fun invoke(item: c_2, composer: m_2, changed: Int) {
        Content(item, composer, changed)
    }

    fun Content(item: c_2, composer: m_2, changed: Int) {
        // Nothing changed: let the composer skip this group
        if ((changed and 81) == 16 && composer.i()) {
            composer.F()
        } else {
            // The start call and the end call below share the o_2.K() guard, so they always come
            // in pairs.
            if (o_2.K()) {
                o_2.V(
                    -423080319,
                    changed,
                    -1,
                    "com.flipboard.customFeed.CustomFeedPresenter.AddSourcesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CustomFeedPresenter.kt:1004)"
                )
            }
            addRssEntryItem(
                modifier = androidx.compose.foundation.layout.h_2.i(
                    v0.h_2.b_5,
                    h2.h_2.j(20),
                    h2.h_2.j(4)
                ),
                inputValue = state.state.value,
                label = label,
                onQueryChange = onQueryChange,
                composer = composer,
                i = 6,
                i2 = 0
            )
            if (o_2.K()) {
                o_2.U()
            }
        }
    }
}
