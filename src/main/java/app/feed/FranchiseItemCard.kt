/*
 * Feed card of view type FRANCHISE_SINGLE that wraps a franchise item and keeps a separate gateway
 * item alongside it.
 */
package app.feed

import app.feed.CardType.Type.ItemViewType as ViewType

import flipboard.model.FeedItem

import items.FranchiseItemWrapper
import items.ValidItem

class FranchiseItemCard(
  franchiseItem: FranchiseItemWrapper<FeedItem>,
  val gatewayItem: ValidItem<FeedItem>
) : ItemInfo<FranchiseItemWrapper<FeedItem>>(ViewType.FRANCHISE_SINGLE, franchiseItem, false) {
  val franchiseTitle = franchiseItem.displayTitle
}
