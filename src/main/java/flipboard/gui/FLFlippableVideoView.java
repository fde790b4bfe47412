package flipboard.gui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The inline video of a feed item or video ad: a MediaPlayer drawing into a TextureView (which,
 * unlike a SurfaceView, is drawn with the page when it flips). Playback follows the page: it
 * starts when the page is active and autoplay is on (or on {@link #play()}), and pauses when the
 * page goes. Clips loop by default, counting the loops and the time watched for the ad metrics.
 * The states it passes through are published on {@link #getVideoStateObservable()}.
 */
public class FLFlippableVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public enum VideoState {Preparing, Prepared, Playing, Paused, Stopped, Buffering, Buffered, Error}

    public static class VideoStateMessage {
        private final VideoState state;

        VideoStateMessage(VideoState state) {
            this.state = state;
        }

        public VideoState getState() {
            return state;
        }
    }

    private static final long PROGRESS_INTERVAL_MS = 250;

    private final TextureView textureView;
    private final BehaviorSubject<VideoStateMessage> videoStates = BehaviorSubject.create();
    private MediaPlayer player;
    private Surface surface;
    private String videoUrl;
    private boolean prepared;
    private boolean playing;
    private boolean playWhenPrepared;
    private boolean autoPlay;
    private boolean pageActive;
    private boolean muted;
    private boolean autoplayWithoutSound = true;
    private boolean looping = true;
    private boolean cropToFit;
    private int videoWidth;
    private int videoHeight;
    private int scaledHeight;
    private int pendingSeek = -1;
    private int loopCount;
    private long playStartedAt;
    private long watchedMs;
    private Function1<Integer, Unit> durationCallback;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (playing) {
                reportProgress(getDuration() > 0 ? (int) (100L * getCurrentPosition() / getDuration()) : 0);
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public FLFlippableVideoView(Context context) {
        this(context, null);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setManualPlayEnabled(true);
    }

    public Observable<VideoStateMessage> getVideoStateObservable() {
        return videoStates;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /** A new url drops the player of the old one; it is prepared when playback is asked for. */
    public void setVideoUrl(String url) {
        if (url != null && url.equals(videoUrl)) {
            return;
        }
        boolean wasPlaying = playing || playWhenPrepared;
        releasePlayer();
        videoUrl = url;
        loopCount = 0;
        watchedMs = 0;
        if (wasPlaying) {
            play();
        }
    }

    public void setVideoDimensions(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    /** Crop fills the view with the video (cutting its edges); otherwise the whole video shows. */
    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
        requestLayout();
    }

    /** The height the video takes inside the view. */
    public int getScaledHeight() {
        return scaledHeight;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Leaving the page pauses the video. */
    public void setPageActive(boolean active) {
        pageActive = active;
        if (!active) {
            pause();
        }
    }

    /** Whether a tap on the video plays or pauses it. */
    public void setManualPlayEnabled(boolean enabled) {
        if (enabled) {
            setOnClickListener(v -> {
                if (playing) {
                    pause();
                } else {
                    play();
                }
            });
        } else {
            setOnClickListener(null);
            setClickable(false);
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (player != null) {
            float volume = muted ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    /** Whether a video that starts by itself starts muted. */
    public void setAutoplayWithoutSound(boolean autoplayWithoutSound) {
        this.autoplayWithoutSound = autoplayWithoutSound;
    }

    public boolean getLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Starts the video by itself: only on an active page with autoplay on. */
    public void startPlayback() {
        if (autoPlay && pageActive) {
            if (autoplayWithoutSound) {
                setMuted(true);
            }
            play();
        }
    }

    public void resumePlayback() {
        startPlayback();
    }

    public void pausePlayback() {
        pause();
    }

    /** Plays the video, preparing it first when needed. */
    public void play() {
        if (videoUrl == null) {
            return;
        }
        playWhenPrepared = true;
        if (player == null) {
            preparePlayer();
        } else if (prepared && !playing) {
            startPlayer();
        }
    }

    public void pause() {
        playWhenPrepared = false;
        if (playing) {
            player.pause();
            stopWatching();
            publish(VideoState.Paused);
        }
    }

    /** Plays again from the start. */
    public void restart() {
        seekTo(0);
        play();
    }

    public void seekTo(int positionMs) {
        if (prepared) {
            player.seekTo(positionMs);
        } else {
            pendingSeek = positionMs;
        }
    }

    /** The length of the video in ms; 0 while it is not known. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** The loops played to their end since the last report. */
    public int getLoopCount() {
        return loopCount;
    }

    public void onLoopReported() {
        loopCount = 0;
    }

    /** The seconds the video has played, over all its loops. */
    public long getTotalWatchedTime() {
        long ms = watchedMs + (playing ? SystemClock.elapsedRealtime() - playStartedAt : 0);
        return ms / 1000;
    }

    public Function1<Integer, Unit> getDurationCallback() {
        return durationCallback;
    }

    /** Called with the percent of the video played as it plays, 100 at its end. */
    public void setDurationCallback(Function1<Integer, Unit> durationCallback) {
        this.durationCallback = durationCallback;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
        if (player != null) {
            player.setOnBufferingUpdateListener(listener);
        }
    }

    private void preparePlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(mp -> onPrepared());
        mediaPlayer.setOnCompletionListener(mp -> onCompletion());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            onError();
            return true;
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                publish(VideoState.Buffering);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                publish(VideoState.Buffered);
            }
            return false;
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (width > 0 && height > 0 && (videoWidth == 0 || videoHeight == 0)) {
                setVideoDimensions(width, height);
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
        try {
            mediaPlayer.setDataSource(videoUrl);
            publish(VideoState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            onError();
        }
    }

    private void onPrepared() {
        prepared = true;
        setMuted(muted);
        publish(VideoState.Prepared);
        if (pendingSeek >= 0) {
            player.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        if (playWhenPrepared) {
            startPlayer();
        }
    }

    private void startPlayer() {
        player.start();
        playing = true;
        playStartedAt = SystemClock.elapsedRealtime();
        publish(VideoState.Playing);
        removeCallbacks(progressTicker);
        post(progressTicker);
    }

    private void onCompletion() {
        stopWatching();
        reportProgress(100);
        if (looping) {
            loopCount++;
            player.seekTo(0);
            startPlayer();
        } else {
            playWhenPrepared = false;
            publish(VideoState.Stopped);
        }
    }

    private void onError() {
        releasePlayer();
        publish(VideoState.Error);
    }

    private void stopWatching() {
        if (playing) {
            watchedMs += SystemClock.elapsedRealtime() - playStartedAt;
            playing = false;
        }
        removeCallbacks(progressTicker);
    }

    private void reportProgress(int percent) {
        if (durationCallback != null) {
            durationCallback.invoke(percent);
        }
    }

    private void releasePlayer() {
        boolean wasPlaying = playing;
        stopWatching();
        playWhenPrepared = false;
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
            if (wasPlaying) {
                publish(VideoState.Stopped);
            }
        }
    }

    private void publish(VideoState state) {
        videoStates.onNext(new VideoStateMessage(state));
    }

    @Override
    protected void onDetachedFromWindow() {
        releasePlayer();
        super.onDetachedFromWindow();
    }

    /**
     * The texture takes the video's aspect ratio: inside the view (the whole video shows), or
     * around it when cropping (the video fills the view, its edges cut).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int textureWidth = width;
        int textureHeight = height;
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            float scale = cropToFit
                    ? Math.max(width / (float) videoWidth, height / (float) videoHeight)
                    : Math.min(width / (float) videoWidth, height / (float) videoHeight);
            textureWidth = Math.round(videoWidth * scale);
            textureHeight = Math.round(videoHeight * scale);
        }
        scaledHeight = Math.min(textureHeight, height);
        textureView.measure(MeasureSpec.makeMeasureSpec(textureWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(textureHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
