package app.view;

/**
 * Lifecycle events that can happen on a Fragment.
 */
public enum FragmentLifecycleEvent {
	/**
	 * Constants follow the Fragment callback order, from attach through detach.
	 */
	ATTACH,
	CREATE,
	CREATE_VIEW,
	START,
	RESUME,
	PAUSE,
	STOP,
	DESTROY_VIEW,
	DESTROY,
	DETACH
}
