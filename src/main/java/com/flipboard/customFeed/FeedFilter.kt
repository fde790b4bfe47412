/*
 * Pairs a filter type with a kind: inclusive, exclusive or default (the last two share FilterBase,
 * so one branch can match both) or a message filter carrying text.
 */
package com.flipboard.customFeed

import app.customfeed.ui.FilterType

sealed class FeedFilter(val filter: FilterType) {
    open class FilterBase(filter: FilterType) : FeedFilter(filter)
    class InclusiveFilter(filter: FilterType) : FeedFilter(filter)
    class ExclusiveFilter(filter: FilterType) : FilterBase(filter)
    class DefaultFilter(filter: FilterType) : FilterBase(filter)
    class MessageFilter(val message: String, filter: FilterType) : FeedFilter(filter)
}
