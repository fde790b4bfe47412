package flipboard.boxer.gui.item;

import android.view.View;

/**
 * A feed video (not on YouTube) played in the row: the overlays (cover, gradient, play icon) fade while it plays and
 * come back when it pauses or stops; its progress is how much of the row is on screen.
 */
public class ExoItemViewHolder extends VideoItemViewHolder {

    ExoItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void pause() {
        if (state == VideoItemViewHolder$State.VIDEO_PLAYING) {
            setState(VideoItemViewHolder$State.VIDEO_CUED);
            showOverlays(true);
        }
    }

    @Override
    public void stop() {
        if (state != VideoItemViewHolder$State.UNINITIALIZED) {
            setState(VideoItemViewHolder$State.VIDEO_ENDED);
            showOverlays(false);
        }
    }

    /** ratio: the share of the row on screen; a row fully shown plays, one half gone pauses. */
    @Override
    public void setProgress(float ratio) {
        if (ratio >= 1f && state != VideoItemViewHolder$State.VIDEO_PLAYING) {
            setState(VideoItemViewHolder$State.VIDEO_PLAYING);
            fadeOverlays(true);
        } else if (ratio < 0.5f) {
            pause();
        }
    }
}
