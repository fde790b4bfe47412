package flipboard.eap.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.eap.gui.FLVideoView;
import flipboard.eap.util.EapUtil;

/**
 * Plays an ad's video (the "url" extra, from the "vast_seek_to" position when above 0) full screen and closes when it ends; on closing it asks the article views
 * under it to lay their pages out again ({@link ReloadEvent} on the library's bus), as the video may have turned the screen.
 */
public class VideoAdActivity extends Activity {
    private FLVideoView video;
    private boolean ended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = new FLVideoView(this, null, null);
        setContentView(video);
        video.setOnCompletionListener(mp -> { ended = true; finish(); });
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        int seekTo = getIntent().getIntExtra("vast_seek_to", -1);
        if (seekTo > 0) video.seekTo(seekTo);
        video.start();
    }

    /** Hands back where the video was left ("vast_seek_to"), -1 once it played to its end. */
    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra("vast_seek_to", ended ? -1 : video.getCurrentPosition()));
        super.finish();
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
