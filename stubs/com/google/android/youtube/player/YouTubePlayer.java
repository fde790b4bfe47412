// Stand-in for the YouTube Android Player API's player (youtube-android-player-api is not served by any registry): the
// app only pauses a player; no YouTube player is ever created here, as none can be had.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void pause();
}
