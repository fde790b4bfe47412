package flipboard.toolbox;

/** What {@link AppStateHelper} tells its observers: the app came to the foreground or left it. */
public enum AppStateHelper$Message {
    FOREGROUNDED,
    BACKGROUNDED
}
