/*
 * Renders one lazy-list item that shows the current sorting option: a fixed label above the title
 * that CustomFeedPresenter.invokeRankingTitle returns for the stored ranking. invoke wraps
 * drawLandingItem in a composable lambda and calls it with the caller's LazyItemScope, Composer
 * and flags, so an instance can be passed wherever list item content of that shape is expected.
 * The presenter and the ranking are fixed at construction, so showing a different ranking needs a
 * new instance.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import app.ui.textview.FontFamilies

import com.flipboard.ui.core.R

import model.BoardRanking2

class LandingScreenItemContent(
    private val presenter: CustomFeedPresenter,
    private val ranking: BoardRanking2,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    // Runs the composable content with the composer and change flags handed in by the caller
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // drawLandingItem does not use the item scope; the lambda exists so that the cast below
        // can pass it the caller's composer.
        val content: @Composable LazyItemScope.() -> Unit = { drawLandingItem() }
        (content as (LazyItemScope, Composer, Int) -> Unit).invoke(p1, p2, p3)
    }

    @Composable
    private fun drawLandingItem() {
        val colMod = Modifier
            .fillMaxWidth()
            .padding(
                start = 16.dp,
                end = 16.dp,
                top = 8.dp,
                bottom = 4.dp
            )


        Column(
            modifier = colMod,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The label spans the full width with 8dp above and below it, and the title beneath it
            // is indented 8dp on each side with no top gap.
            Text(
                text = "Sorting Option:",
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                color = colorResource(R.color.text_primary),
                style = FontFamilies.ButtonStyles.buttonCompact,
            )

            Text(
                text = CustomFeedPresenter.invokeRankingTitle(presenter, ranking),
                modifier = Modifier.padding(
                    start = 8.dp,
                    end = 8.dp,
                    bottom = 8.dp,
                    top = 0.dp
                ),
                color = colorResource(R.color.text_primary),
                style = FontFamilies.TextStyles.labelSpaced,
            )
        }

    }
}
