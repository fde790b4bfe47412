/*
 * Turns CustomFeedViewModel.onRankingSelected into a plain function value taking a BoardRanking;
 * invoke and onRankingSelected both forward the ranking unchanged.
 */
package com.flipboard.customFeed

import com.flipboard.networking.flap.data.BoardRanking

class RankingSelectedReference(private val viewModel: CustomFeedViewModel) :
    (BoardRanking) -> Unit {
    override fun invoke(ranking: BoardRanking) {
        onRankingSelected(ranking)
    }

    fun onRankingSelected(ranking: BoardRanking) {
        viewModel.onRankingSelected(ranking)
    }
}
