/*
 * Builds a VideoView in code as the whole screen with the platform controller, plays the intent's
 * URL, and pauses playback when the activity pauses.
 */
package flipboard.boxer.gui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays a feed video (the "video_url" extra) over the whole screen, with the platform's controls. */
public class VideoPlayerActivity extends BoxerActivity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        String url = getIntent().getStringExtra("video_url");
        // With no extra, no URI is set and nothing plays.
        if (url != null) {
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }
}
