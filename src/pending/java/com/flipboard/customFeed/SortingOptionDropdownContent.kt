/*
 * Supplies the content of an exposed dropdown menu box for choosing a sort order. It draws a row
 * holding a fixed label and the current ranking's title, followed by an ExposedDropdownMenu whose
 * visibility follows the shared MutableState flag. The same state object goes to the dismiss
 * action and to SortingOptionMenuItems, so the menu, its dismissal and its items all work on one
 * expanded flag, and onSelect is passed through to the items.
 */
package com.flipboard.customFeed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import app.ui.textview.FontFamilies

import com.flipboard.ui.core.R

import model.BoardRanking2

@OptIn(ExperimentalMaterial3Api::class)
class SortingOptionDropdownContent(
    private val state: MutableState<Boolean>,
    private val presenter: CustomFeedPresenter,
    private val ranking: BoardRanking2,
    private val onSelect: (BoardRanking2) -> Unit,
) : Function3<ExposedDropdownMenuBoxScope, Composer, Int, Unit> {

    // Runs the composable content with the composer and change flags handed in by the caller
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        p1: ExposedDropdownMenuBoxScope,
        p2: Composer,
        p3: Int,
    ) {
        // The receiver scope is passed to drawDropdown explicitly because ExposedDropdownMenu is
        // an extension on that scope.
        val content: @Composable ExposedDropdownMenuBoxScope.() -> Unit = { drawDropdown(this) }
        (content as (ExposedDropdownMenuBoxScope, Composer, Int) -> Unit).invoke(p1, p2, p3)
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun drawDropdown(
        dropdownScope: ExposedDropdownMenuBoxScope,
    ) {
        val mod = Modifier
        val mod2 = mod.fillMaxWidth()
        val topPadding = Modifier.padding(
            horizontal = 0.dp,
            vertical = 8.dp
        )

        Row(modifier = mod2.then(topPadding)) {
            Text(
                text = "Sorting Option:",
                color = colorResource(R.color.text_primary),
                style = FontFamilies.ButtonStyles.buttonCompact,
            )
            // weight(1f, fill = true) lets the title take all the row width left after the label,
            // with 8dp of padding on each side.
            val mod6 = Modifier.padding(
                horizontal = 8.dp,
                vertical = 0.dp
            ).weight(1.0f, true)
            Text(
                text = CustomFeedPresenter.invokeRankingTitle(presenter, ranking),
                modifier = mod6,
                color = colorResource(R.color.text_primary),
                style = FontFamilies.TextStyles.labelSpaced,
            )
        }

        // Reading state.value during composition makes this content recompose whenever the
        // expanded flag changes.
        val expanded = state.value
        // remember keeps one dismiss action across recompositions, so the menu receives the same
        // callback instance each time.
        val onDismiss = remember { DismissDropdownAction(state) }
        // The menu's items are SortingOptionMenuItems, wrapped with the current composer and cast
        // to ColumnScope content, which is the type ExposedDropdownMenu takes.
        dropdownScope.ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            content = composableLambda(
                currentComposer,
                -1637739394,
                true,
                SortingOptionMenuItems(onSelect, state, presenter)
            ) as (@Composable ColumnScope.() -> Unit),
        )
    }

}
