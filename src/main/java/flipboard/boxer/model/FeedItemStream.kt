/*
 * Response type that carries a list of feed items on the shared base response.
 */
package flipboard.boxer.model

import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.FeedItem

class FeedItemStream(val stream: List<FeedItem>) : FlipboardBaseResponse()
