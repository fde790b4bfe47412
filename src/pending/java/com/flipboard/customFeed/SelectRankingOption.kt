/*
 * Click action that clears flag, then passes its captured ranking to onSelect.
 */
package com.flipboard.customFeed

import k0.k1_2

import ranking.BoardRanking2

internal class SelectRankingOption(
    private val flag: k1_2<Boolean>,
    private val onSelect: (BoardRanking2) -> Unit,
    private val ranking: BoardRanking2
) : () -> Unit {

    override fun invoke() {
        flag.value = false
        onSelect(ranking)
    }
}
