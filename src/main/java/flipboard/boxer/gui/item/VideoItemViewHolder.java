/*
 * Base for feed item holders that show a video player beneath a cover image, gradient and play
 * icon. Subclasses supply pause, stop and progress handling, while this class tracks the playback
 * state and toggles the three overlays together, either at once or by fading alpha.
 */
package flipboard.boxer.gui.item;

import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;

import flipboard.boxer.app.R;
import flipboard.boxer.gui.FixedAspectRatioFrameLayout;
import flipboard.boxer.gui.image.BoxerImageView;

public abstract class VideoItemViewHolder extends ItemViewHolder {
	@BindView(R.id.player_container) FixedAspectRatioFrameLayout playerContainer;
	@BindView(R.id.feed_item_article_image) BoxerImageView image;
	@BindView(R.id.player_gradient) View gradient;
	@BindView(R.id.player_play_icon) View playIcon;
	@BindView(R.id.player_spinner) ProgressBar spinner;

	protected VideoItemViewHolder$State state = VideoItemViewHolder$State.UNINITIALIZED;

	public VideoItemViewHolder(View itemView) {
		super(itemView);
	}

	public abstract void pause();

	public abstract void stop();

	public abstract void setProgress(float ratio);

	/**
	 * Reads the container's window-relative position; index 1 of the filled array is its y
	 * coordinate.
	 */
	public int getContainerTop() {
		int[] point = new int[2];
		playerContainer.getLocationInWindow(point);
		return point[1];
	}

	public int getContainerBottom() {
		return getContainerTop() + playerContainer.getHeight();
	}

	protected void setState(VideoItemViewHolder$State state) {
		Log.d("VideoItem", "setState: " + state);
		this.state = state;
	}

	protected void fadeOverlays(boolean animate) {
		fadeOutView(image, animate);
		fadeOutView(gradient, animate);
		fadeOutView(playIcon, animate);
	}

	protected void showOverlays(boolean animate) {
		showView(image, animate);
		showView(gradient, animate);
		showView(playIcon, animate);
	}

	protected static void showView(final View view, boolean animate) {
		if (animate) {
			if (view.getVisibility() != View.VISIBLE) {
				// A hidden view starts from zero alpha so the fade-in begins transparent; an
				// already visible one fades from its current alpha.
				view.setAlpha(0f);
				view.setVisibility(View.VISIBLE);
			}
			// Clearing the listener drops any listener left on this view's shared animator.
			view.animate()
					.alpha(1f)
					.setListener(null);
		} else {
			view.animate().cancel();
			view.setVisibility(View.VISIBLE);
			view.setAlpha(1f);
		}
	}

	protected static void fadeOutView(final View view, boolean animate) {
		if (animate) {
			// The end action hides the view only after the fade completes, then restores full
			// alpha.
			view.animate()
					.alpha(0)
					.withEndAction(new VideoItemViewHolder$FadeOutEndAction(view));
		} else {
			view.animate().cancel();
			view.setVisibility(View.INVISIBLE);
		}
	}
}
