package flipboard.boxer.util;

/** The base of a YouTube row's player listener: it takes no state change unless its subclass does. */
public abstract class YouTubeUtil$YouTubePlayerStateChangeListenerAdapter {
}
