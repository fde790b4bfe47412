/*
 * Counts activities that have started but not yet stopped, so observers get FOREGROUNDED when the
 * count leaves zero and BACKGROUNDED when it returns to zero. Callers pair each activityStarted
 * with one activityStopped.
 */
package flipboard.toolbox;

import android.app.Activity;

public class AppStateHelper extends Observable<AppStateHelper, AppStateHelper$Message, Activity> {

	private static AppStateHelper instance;

	public static AppStateHelper getInstance() {
		if (instance == null) {
			instance = new AppStateHelper();
		}
		return instance;
	}

	private int foregroundCount;

	private AppStateHelper() {
	}

	public boolean activityStarted(Activity activity) {
		boolean justForegrounded = false;
		// Observers are notified before the increment, so they run while isForeground() still
		// reports false.
		if (foregroundCount == 0) {
			notifyForegrounded(activity);
			justForegrounded = true;
		}
		foregroundCount++;
		return justForegrounded;
	}

	private void notifyForegrounded(Activity activity) {
		notifyObservers(AppStateHelper$Message.FOREGROUNDED, activity);
	}

	public synchronized boolean activityStopped(Activity activity) {
		// The count drops first, so with one started activity 1 becomes 0 and this stop reports
		// the move to background.
		foregroundCount--;
		boolean justBackgrounded = false;
		if (foregroundCount == 0) {
			notifyBackgrounded(activity);
			justBackgrounded = true;
		}
		return justBackgrounded;
	}

	private void notifyBackgrounded(Activity activity) {
		notifyObservers(AppStateHelper$Message.BACKGROUNDED, activity);
	}

	public boolean isForeground() {
		return foregroundCount != 0;
	}
}
