/*
 * Video holder backed by the YouTube player API, where only pausing does anything; stopping and
 * progress updates are ignored.
 */
package flipboard.boxer.gui.item;

import android.view.View;

import com.google.android.youtube.player.YouTubePlayer;

public class YouTubeItemViewHolder extends VideoItemViewHolder {
	YouTubePlayer player;
	private YouTubeItemViewHolder$VideoListener videoListener = new YouTubeItemViewHolder$VideoListener(this);

	YouTubeItemViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	public void pause() {
		// The player may not be assigned yet, so pausing then does nothing.
		if (null != player) {
			player.pause();
		}
	}

	@Override
	public void stop() {
		// NO-OP
	}

	@Override
	public void setProgress(float ratio) {
		// NO-OP
	}
}
