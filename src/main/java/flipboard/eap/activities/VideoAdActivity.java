package flipboard.eap.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import flipboard.eap.gui.FLVideoView;

/** Plays an ad's video (the "url" extra) full screen and closes when it ends. */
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
}
