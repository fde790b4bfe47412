/*
 * Player state listener bound to one YouTube holder, built on the adapter base and keeping a
 * back-reference to that holder.
 */
package flipboard.boxer.gui.item;

import flipboard.boxer.util.YouTubeUtil$YouTubePlayerStateChangeListenerAdapter;

final class YouTubeItemViewHolder$VideoListener extends YouTubeUtil$YouTubePlayerStateChangeListenerAdapter {

   final YouTubeItemViewHolder holder;

   YouTubeItemViewHolder$VideoListener(YouTubeItemViewHolder holder) {
      this.holder = holder;
   }
}
