/*
 * Function value taking a FilterSource and a selected flag and passing both unchanged to the view
 * model's setFilterSelected.
 */
package com.flipboard.customFeed

class SetFilterSelectedReference(private val viewModel: CustomFeedViewModel) :
    (FilterSource, Boolean) -> Unit {
    override fun invoke(p0: FilterSource, selected: Boolean) {
        setFilterSelected2(p0, selected)
    }

    fun setFilterSelected2(p0: FilterSource, selected: Boolean) {
        viewModel.setFilterSelected(p0, selected)
    }
}
