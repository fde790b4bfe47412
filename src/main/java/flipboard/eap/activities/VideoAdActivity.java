package flipboard.eap.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import flipboard.eap.gui.FLVideoView;
import flipboard.eap.util.EapUtil;

/**
 * Plays an ad's video (the "url" extra) full screen and closes when it ends; on closing it asks the article views
 * under it to lay their pages out again ({@link ReloadEvent} on the library's bus), as the video may have turned the screen.
 */
public class VideoAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLVideoView video = new FLVideoView(this, null, null);
        setContentView(video);
        video.setOnCompletionListener(mp -> finish());
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        video.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EapUtil.bus.post(new ReloadEvent());
    }

    /** Posted when the video closes. */
    public static class ReloadEvent {
    }
}
