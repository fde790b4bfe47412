/*
 * Composable menu body that emits one clickable item per BoardRanking2 entry, in entries order.
 * Each item's click action is a SelectRankingOption holding flag, onSelect and that ranking. Its
 * content is a RankingOptionItem, which draws the ranking's title and description from presenter.
 * The click action and content lambda are built per ranking inside the loop, so every item carries
 * its own ranking.
 */
package com.flipboard.customFeed

import k0.k1_2
import k0.m_2
import k0.o_2

import ranking.BoardRanking2

internal class LandingPageRankingMenu(
    private val onSelect: (BoardRanking2) -> Unit,
    private val flag: k1_2<Boolean>,
    private val presenter: CustomFeedPresenter
) : Function3<v.g_2, m_2, Int, Unit> {

    override fun invoke(scope: v.g_2, composer: m_2, changed: Int) {
        this.content(scope, composer, changed)
    }

    fun content(scope: v.g_2, composer: m_2, changed: Int) {
        // The body is skipped, calling composer.F() instead, only when (changed and 81) equals 16
        // and composer.i() is true. For example, changed = 16 yields 16 and goes on to
        // composer.i(), while changed = 0 yields 0 and always renders.
        if ((changed and 81) != 16 || !composer.i()) {
            if (o_2.K()) {
                o_2.V(
                    -1637739394,
                    changed,
                    -1,
                    "com.flipboard.customFeed.CustomFeedPresenter.LandingPageRankingOption.<anonymous>.<anonymous>.<anonymous> (CustomFeedPresenter.kt:802)"
                )
            }
            BoardRanking2.entries.forEach { ranking ->
                val padding = 8f
                // The same 8f value is passed through h2.h_2.j for both padding arguments.
                val modifier = androidx.compose.foundation.layout.k_2.h(
                    androidx.compose.foundation.layout.h_2.i(
                        v0.h_2.b_5,
                        h2.h_2.j(padding),
                        h2.h_2.j(padding),
                    ), 0f, 1, null
                )
                // The click action is remembered until the callback or the ranking changes
                composer.x(-581774522)
                val invalid = composer.A(onSelect) or composer.O(ranking)
                var onClick = composer.y()
                // Kotlin's infix or on Booleans does not short-circuit, so composer.A and
                // composer.O both run on every pass before this check.
                if (invalid || onClick == m_2.a.a()) {
                    onClick = SelectRankingOption(
                        flag = flag,
                        onSelect = onSelect,
                        ranking = ranking
                    )
                    composer.q(onClick)
                }
                val onClickAction = onClick as () -> Unit
                composer.N()
                e0.h_2.b(
                    onClickAction,
                    modifier,
                    false,
                    null,
                    null,
                    r0.c_2.b(
                        composer,
                        1220977772,
                        true,
                        RankingOptionItem(
                            presenter = presenter,
                            ranking = ranking
                        )
                    ),
                    composer,
                    0x30000,
                    28
                )
            }
            if (o_2.K()) {
                o_2.U()
            }
        } else {
            composer.F()
        }
    }
}
