package flipboard.boxer.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import flipboard.boxer.BoxerApplication;

import java.util.List;

/**
 * YouTube links of briefing items.
 */
public class YouTubeUtil {

    /**
     * The video id of a YouTube link (youtube.com/watch?v=ID, youtube.com/embed/ID, youtu.be/ID);
     * null for any other link.
     */
    public static String extractVideoId(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        List<String> path = uri.getPathSegments();
        if (host.equals("youtu.be") || host.endsWith(".youtu.be")) {
            return path.isEmpty() ? null : path.get(0);
        }
        if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
            if (path.size() == 1 && path.get(0).equals("watch")) {
                return uri.getQueryParameter("v");
            }
            if (path.size() == 2 && path.get(0).equals("embed")) {
                return path.get(1);
            }
        }
        return null;
    }

    /** The YouTube app is installed (it plays a video item's YouTube id). */
    public static boolean isYouTubeAvailable() {
        return BoxerApplication.appContext().getPackageManager().getLaunchIntentForPackage("com.google.android.youtube") != null;
    }

    /** Opens the video in the YouTube app. */
    public static void playVideo(Activity activity, String youTubeId) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youTubeId)).setPackage("com.google.android.youtube"));
    }
}
