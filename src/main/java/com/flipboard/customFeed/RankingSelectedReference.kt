package com.flipboard.customFeed

import com.flipboard.networking.flap.data.BoardRanking

/**
 * Forwards the chosen board ranking unchanged to the view model.
 */
class RankingSelectedReference(private val viewModel: CustomFeedViewModel) :
    (BoardRanking) -> Unit {
    override fun invoke(p0: BoardRanking) {
        onRankingSelected2(p0)
    }

    fun onRankingSelected2(p0: BoardRanking) {
        viewModel.onRankingSelected(p0)
    }
}
