/*
 * Composable content of one ranking menu item: a column stacking the ranking's title over its
 * description. Both texts use the text_primary colour resource. The title comes from
 * presenter.invokeRankingTitle with titleStyle, and the description comes from
 * invokeRankingDescription with descriptionStyle. The wording for each BoardRanking2 is therefore
 * owned by the presenter, and this class only lays it out.
 */
package com.flipboard.customFeed

import e0.a2_2

import k0.m_2
import k0.n2_2
import k0.o_2
import k0.q3_2

import n1.x_2

import ranking.BoardRanking2

import theme.AppTheme

import v.i0_2

internal class RankingOptionItem(
    private val presenter: CustomFeedPresenter,
    private val ranking: BoardRanking2
) : Function3<i0_2, m_2, Int, Unit> {

    override fun invoke(scope: i0_2, composer: m_2, changed: Int) {
        this.content(scope, composer, changed)
    }

    private fun content(scope: i0_2, composer: m_2, changed: Int) {
        // Same skip rule as the menu: the body is skipped only when (changed and 81) is 16 and
        // composer.i() returns true. For example, changed = 0 always renders.
        if ((changed and 81) != 16 || !composer.i()) {
            if (o_2.K()) {
                o_2.V(
                    1220977772,
                    changed,
                    -1,
                    "com.flipboard.customFeed.CustomFeedPresenter.LandingPageRankingOption.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CustomFeedPresenter.kt:812)"
                )
            }
            // The same base modifier is used for the column and, unchanged, for the description
            // text.
            val modifier = v0.h_2.b_5
            // Column holding the ranking title and its description
            composer.x(-483455358)
            val measurePolicy = v.e_2.a(v.a_2.a.g(), v0.b_2.a.k(), composer, 0)
            composer.x(-1323940314)
            val compositeKeyHash = k0.j_2.a(composer, 0)
            val localMap = composer.o()
            val nodeFactory = p1.g_2.C
            val constructor = nodeFactory.a()
            val skippableUpdate = x_2.a(modifier)
            if (composer.j() !is k0.f_2) {
                k0.j_2.c()
            }
            composer.D()
            if (composer.f()) {
                composer.G(constructor)
            } else {
                composer.p()
            }
            val updater = q3_2.a(composer)
            q3_2.b(updater, measurePolicy, nodeFactory.c())
            q3_2.b(updater, localMap, nodeFactory.e())
            val setCompositeKeyHash = nodeFactory.b()
            // The hash is written only when updater.f() is true or updater.y() returns something
            // other than compositeKeyHash. For example, 42 against 42 with f() false writes
            // nothing.
            if (updater.f() || updater.y() != compositeKeyHash) {
                updater.q(compositeKeyHash)
                updater.J(compositeKeyHash, setCompositeKeyHash)
            }
            skippableUpdate(n2_2.a(n2_2.b(composer)), composer, 0)
            composer.x(2058660585)
            // The title gets a modifier derived from the base one through k_2.h, while the
            // description below uses the base modifier as is.
            a2_2.b(
                presenter.invokeRankingTitle(ranking),
                androidx.compose.foundation.layout.k_2.h(modifier, 0f, 1, null),
                s1.c_2.a(
                    com.flipboard.ui.core.R.color.text_primary,
                    composer,
                    0,
                ),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                AppTheme.Typography.titleStyle(),
                composer,
                48,
                0,
                65528
            )
            a2_2.b(
                presenter.invokeRankingDescription(ranking),
                modifier,
                s1.c_2.a(
                    com.flipboard.ui.core.R.color.text_primary,
                    composer,
                    0,
                ),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                AppTheme.Typography.descriptionStyle(),
                composer,
                48,
                0,
                65528
            )
            // These closing calls mirror, in reverse order, the x, x, D, x calls made above: N
            // first, then r, then N twice.
            composer.N()
            composer.r()
            composer.N()
            composer.N()
            if (o_2.K()) {
                o_2.U()
            }
        } else {
            composer.F()
        }
    }
}
