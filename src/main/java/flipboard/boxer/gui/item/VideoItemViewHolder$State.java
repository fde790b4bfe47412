/*
 * Lifecycle stages a video item holder moves through, starting uninitialized.
 */
package flipboard.boxer.gui.item;

public enum VideoItemViewHolder$State {
	UNINITIALIZED,
	READY,
	VIDEO_LOADING,
	VIDEO_CUED,
	VIDEO_PLAYING,
	VIDEO_ENDED
}
