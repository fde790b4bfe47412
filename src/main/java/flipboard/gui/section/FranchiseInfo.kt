package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * A franchise (a run of items the server groups under one banner) as its header shows it: the
 * banner's [title], the address of the franchise's own feed ([moreUrl], none when it has none) and
 * the [item] that heads it (its render hints, opt-out link and ad).
 */
class FranchiseInfo(@JvmField val title: String?, @JvmField val moreUrl: String?, @JvmField val item: FeedItem)
