/*
 * VideoView that measures itself to a computed video size and tracks how long the video has
 * actually played. lastResumeTime marks when counting began, 0 when not counting;
 * accumulateWatchedTime folds the time since then into watchedTime and runs on pause, on seek-bar
 * touch-down and whenever the total is read. With a duration callback, start sets lastResumeTime
 * and begins reporting playback percentage every 400 ms while the video plays.
 */
package flipboard.eap.gui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

public class FLVideoView extends VideoView {

    /**
     * Default size used until setVideoSize receives non-zero dimensions.
     */
    int videoWidth = 480;
    int videoHeight = 360;

    long lastResumeTime;
    private long watchedTime;
    private int duration = -1;

    private final Handler handler = new Handler();

    public TouchEventCallback touchCallback;
    public DurationCallback durationCallback;

    public FLVideoView(Context context, TouchEventCallback touchCallback, DurationCallback durationCallback) {
        super(context);
        this.touchCallback = touchCallback;
        this.durationCallback = durationCallback;
    }

    /**
     * Mode 2 fits the video within the screen's long and short sides: screen 1080x1920 and video
     * 1920x800 give 1920*1080 > 800*1920, so 1920x800. Any other mode fits the short side:
     * 1280x720 becomes 1080x607. A zero width or height leaves the size unchanged.
     */
    public void setVideoSize(int videoWidth, int videoHeight, int mode) {
        if (videoWidth != 0 && videoHeight != 0) {
            // mode 2 fits the video inside the screen
            if (mode == 2) {
                int smallerScreenSize = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                int biggerScreenSize = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                if (videoWidth * smallerScreenSize > videoHeight * biggerScreenSize) {
                    this.videoWidth = biggerScreenSize;
                    this.videoHeight = biggerScreenSize * videoHeight / videoWidth;
                } else {
                    this.videoWidth = videoWidth * smallerScreenSize / videoHeight;
                    this.videoHeight = smallerScreenSize;
                }
            } else {
                this.videoWidth = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                this.videoHeight = this.videoWidth * videoHeight / videoWidth;
            }
            // The surface buffer is fixed to the same size that onMeasure reports.
            getHolder().setFixedSize(this.videoWidth, this.videoHeight);

            requestLayout();
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fires on every touch event, when a callback was given (VideoAdActivity gives none).
        // Returning false leaves the event unconsumed.
        if (touchCallback != null)
            touchCallback.onTouch();
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(videoWidth, videoHeight);
    }

    @Override
    public void start() {
        // Returning early keeps a repeated start from resetting lastResumeTime and losing time
        // counted so far.
        if (this.isPlaying())
            return;
        super.start();
        if (durationCallback != null) {
            // Duration is captured here for use as the divisor in reportProgress and the cap in
            // getTotalWatchedTime; removing pending callbacks first keeps a single progress loop
            // running.
            duration = getDuration();
            handler.removeCallbacks(progressUpdater);
            reportProgress();
            lastResumeTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void pause() {
        super.pause();
        accumulateWatchedTime();
    }

    void accumulateWatchedTime() {
        // Clearing lastResumeTime makes a second call without a resume add nothing.
        if (lastResumeTime != 0)
            watchedTime += SystemClock.elapsedRealtime() - lastResumeTime;
        lastResumeTime = 0;
    }

    public long getTotalWatchedTime() {
        accumulateWatchedTime();
        // Capped at the duration in milliseconds, e.g. 31000 ms watched of a 30000 ms video
        // returns 30000.
        return Math.min(duration, watchedTime);
    }

    public interface DurationCallback {
        void onProgress(int durationPercentage);
    }

    public interface TouchEventCallback {
        void onTouch();
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        // Looks up the platform media controller's seek bar by its internal id name. None (null
        // removes the controller) or one without an anchor view has no seek bar yet; VideoView
        // anchors it once the video opens.
        SeekBar progress = controller == null ? null : (SeekBar) controller.findViewById(
                getResources().getIdentifier("mediacontroller_progress", "id", "android"));
        if (progress == null)
            return;
        // A touch listener, as the seek bar's change listener is the controller's own, which seeks.
        progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View seekBar, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    accumulateWatchedTime();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // Counting resumes after a seek only if the video is still playing.
                    if (isPlaying())
                        lastResumeTime = SystemClock.elapsedRealtime();
                }
                return false;
            }
        });
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            reportProgress();
        }
    };

    void reportProgress() {
        if (isPlaying() && durationCallback != null) {
            int position = getCurrentPosition();
            // Position 15000 ms of 60000 ms reports 25; the loop ends once the video stops playing
            // or the callback is null.
            durationCallback.onProgress(position * 100 / duration);
            handler.postDelayed(progressUpdater, 400);
        }
    }
}
