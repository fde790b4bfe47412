package flipboard.boxer.gui;

/**
 * Posted when a detail view is created (visible) and when its view is destroyed.
 */
public class DetailViewFragment$VisibleStateChangedEvent {
    /**
     * True when posted from onCreateView, false from onDestroyView.
     */
    public final boolean visible;

    /**
     * Package-private, so only classes in this package can tell which fragment posted.
     */
    final DetailViewFragment fragment;

    /**
     *
     * @param fragment The fragment that initiated the event.
     * @param visible True when the fragment is visible.
     */
    public DetailViewFragment$VisibleStateChangedEvent(DetailViewFragment fragment, boolean visible) {
        this.fragment = fragment;
        this.visible = visible;
    }
}
