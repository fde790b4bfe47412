/*
 * Callback type for YouTube holder errors; it declares no methods.
 */
package flipboard.boxer.gui.item;

public interface YouTubeItemViewHolder$OnErrorListener {
}
