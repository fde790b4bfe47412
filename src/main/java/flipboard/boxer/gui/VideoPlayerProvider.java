package flipboard.boxer.gui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import flipboard.boxer.gui.item.VideoItemViewHolder;

/**
 * Plays the feed's video rows as they scroll: a video row fully on screen plays, one scrolled half away pauses. Videos
 * pause with the screen and stop when the feed's views go.
 */
public class VideoPlayerProvider {
    private final Activity activity;
    private final ListView list;
    private ViewGroup group;
    private FragmentManager fragmentManager;
    private boolean paused;

    public VideoPlayerProvider(Activity activity, ListView list) {
        this.activity = activity;
        this.list = list;
    }

    /** The view that holds the list (a player shown over a row goes in it). */
    public void attachGroup(ViewGroup group) {
        this.group = group;
    }

    /** The fragments of a player shown over a row are kept here. */
    public void attachFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void resumeVideos() {
        paused = false;
        onScroll(list);
    }

    public void pauseVideos() {
        paused = true;
        for (VideoItemViewHolder holder : visibleVideos()) {
            holder.pause();
        }
    }

    public void release() {
        for (VideoItemViewHolder holder : visibleVideos()) {
            holder.stop();
        }
        group = null;
        fragmentManager = null;
    }

    /** A player's own screen (full screen or its recovery) has answered: the feed's videos go on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            resumeVideos();
        }
    }

    /** The list scrolled: each video row on screen plays or pauses by how much of it shows. */
    public void onScroll(AbsListView view) {
        if (paused || view.getHeight() == 0) {
            return;
        }
        for (VideoItemViewHolder holder : visibleVideos()) {
            int top = Math.max(holder.getContainerTop(), 0);
            int bottom = Math.min(holder.getContainerBottom(), view.getHeight());
            int height = holder.getContainerBottom() - holder.getContainerTop();
            holder.setProgress(height > 0 ? (float) (bottom - top) / height : 0f);
        }
    }

    private java.util.List<VideoItemViewHolder> visibleVideos() {
        java.util.List<VideoItemViewHolder> videos = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            Object tag = child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0 && !(child.getTag() instanceof VideoItemViewHolder)
                    ? ((ViewGroup) child).getChildAt(((ViewGroup) child).getChildCount() - 1).getTag() : child.getTag();
            if (tag instanceof VideoItemViewHolder) {
                videos.add((VideoItemViewHolder) tag);
            }
        }
        return videos;
    }
}
