/*
 * Base activity for the app's screens that adds shared behaviour to FragmentActivity. It registers
 * a per-activity subscriber on the application bus from onCreate until onDestroy, pushes each
 * lifecycle step into a replaying subject, and locks phones to portrait. Results from the two
 * sign-in requests are routed to overridable hooks. On stop, when AppStateHelper.activityStopped
 * returns true, it draws the content view into a bitmap on the calling thread and hands it to a
 * background task that writes it as a JPEG to the application's cache file; a flag allows one
 * snapshot until clearSnapshotShown resets it. It also sets or animates the status bar colour on
 * Lollipop and later.
 */
package flipboard.boxer.gui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.trello.rxlifecycle.ActivityEvent;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.receiver.FlipboardUserChanged;
import flipboard.boxer.util.FlipboardUtil;
import flipboard.toolbox.AppStateHelper;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import java.io.FileOutputStream;
import java.io.IOException;

import rx.subjects.BehaviorSubject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BoxerActivity extends FragmentActivity {
    /**
     * Holds the Otto subscriber methods so they are registered and unregistered together with this
     * activity; it keeps the activity so it can finish it or launch from it.
     */
    protected PrivateEvents privateEvents = new PrivateEvents(this);

    private boolean dialogShowing = false;
    private boolean snapshotShown = false;
    private Animator statusBarAnimator;

    /**
     * Receives each lifecycle event as it happens; as a BehaviorSubject it hands its most recent
     * event to any new subscriber.
     */
    private final rx.subjects.BehaviorSubject<ActivityEvent> lifecycleSubject = rx.subjects.BehaviorSubject.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(ActivityEvent.CREATE);

        // Registered here and unregistered in onDestroy, so bus events reach this activity only
        // between those two callbacks.
        BoxerApplication.instance.bus.register(privateEvents);

        // When isTabletOrLandscape is true the requested orientation is left as it is; otherwise
        // the screen is fixed to portrait.
        if (!BoxerApplication.instance.isTabletOrLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        BoxerApplication.instance.bus.unregister(privateEvents);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean openAccountsList = false;

        // Either request code with RESULT_OK calls onSignInRequested; request 9327 with result
        // code 102 opens account selection instead; a cancel from either request calls
        // onSignInCancelled. Any other pair of codes is ignored.
        if (requestCode == 9328 && resultCode == Activity.RESULT_OK
                || requestCode == 9327 && resultCode == Activity.RESULT_OK) {
            onSignInRequested();
        } else if (requestCode == 9327 && resultCode == 102) {
            openAccountsList = true;
        } else if ((requestCode == 9327 || requestCode == 9328) && resultCode == Activity.RESULT_CANCELED) {
            onSignInCancelled();
        }

        if (openAccountsList) {
            FlipboardUtil.openAccountSelection(this);
        }
    }

    /** The reader backed out of the sign-in the app asked for. */
    protected void onSignInCancelled() {
    }

    /**
     * Default reaction to a successful result: posts a SignInEvent with true on the application
     * bus; subclasses may override it.
     */
    protected void onSignInRequested() {
        BoxerApplication.instance.bus.post(new LoginDialog.SignInEvent(true));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Context context;

        // The base context must be wrapped here, before super.attachBaseContext, so Calligraphy
        // can apply the custom font to inflated views; with custom fonts off the context passes
        // through unchanged.
        if (BoxerApplication.isCustomFontEnabled()) {
            context = CalligraphyContextWrapper.wrap(newBase);
        } else {
            context = newBase;
        }

        super.attachBaseContext(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the start to AppStateHelper, whose activityStopped later decides in onStop
        // whether a snapshot is due.
        AppStateHelper.getInstance().activityStarted(this);

        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);

        // The content view is drawn before super.onStop; saveSnapshot skips a null or zero-sized
        // view, yet takeSnapshot still marks the snapshot as shown.
        if (AppStateHelper.getInstance().activityStopped(this)) {
            if (shouldCaptureSnapshot()) {
                takeSnapshot(getContentView());
            }
        }

        super.onStop();
    }

    protected View getContentView() {
        return findViewById(android.R.id.content);
    }

    /**
     * Animates to the colour over 100 ms with no listener; does nothing before Lollipop.
     */
    protected void setStatusBarColor2(int color) {
        animateStatusBarColor(color, 100, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void animateStatusBarColor(int color, int duration, Animator.AnimatorListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Listeners are removed before cancel so the old listener gets no cancel or end
            // callback for the interrupted run.
            if (statusBarAnimator != null) {
                statusBarAnimator.removeAllListeners();
                statusBarAnimator.cancel();
                statusBarAnimator = null;
            }

            // A duration of zero or less sets the colour at once; given only one value,
            // ObjectAnimator reads the window's current statusBarColor as the start.
            if (duration > 0) {
                statusBarAnimator = ObjectAnimator.ofArgb(getWindow(), "statusBarColor", new int[] {color }).setDuration(duration);
                if (listener != null) {
                    statusBarAnimator.addListener(listener);
                }
                statusBarAnimator.start();
            } else {
                getWindow().setStatusBarColor(color);
            }
        }
    }

    protected boolean shouldCaptureSnapshot() {
        // True only if no snapshot has been taken since the last clearSnapshotShown, snapshots are
        // enabled, and the device is not in landscape.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return !snapshotShown && BoxerApplication.isSnapshotEnabled() && !isLandscape;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    protected void setDialogShowing(boolean dialogShowing) {
        this.dialogShowing = dialogShowing;
    }

    /**
     * Registers the HockeyApp crash manager for this activity with crash reports uploaded
     * automatically.
     */
    protected void registerCrashManager() {
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }

    /**
     * Allows a snapshot to be captured again on the next stop.
     */
    protected void clearSnapshotShown() {
        snapshotShown = false;
    }

    protected void takeSnapshot(View screen) { // capture screenshot on UI thread

        saveSnapshot(screen);
        snapshotShown = true;
    }

    /**
     * Returns at once for a null view or one with zero or negative width or height, since no
     * bitmap can be made for it. The RGB_565 bitmap takes two bytes per pixel with no alpha, so a
     * 1080 by 1920 view needs about 4 MB until the task recycles it.
     */
    private static void saveSnapshot(View screen) {
        if (screen == null || screen.getWidth() <= 0 || screen.getHeight() <= 0) {
            return;
        }

        // draw the screen into a bitmap so that it can be saved in a background thread
        Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(screenshot);
        screen.draw(canvas);

        // save the image in the background as a JPEG file
        AsyncTask<Void, Void, Object> bitmapSaverTask = new SaveBitmapTask(screenshot);
        // The bitmap is not touched again here; SaveBitmapTask writes it and then recycles it.
        bitmapSaverTask.execute();
    }

    static class PrivateEvents {
        final BoxerActivity activity;

        PrivateEvents(BoxerActivity activity) {
            this.activity = activity;
        }

        /**
         * Every registered activity receives the sign-out event and finishes itself.
         */
        @Subscribe
        public void onUserSignedOut(FlipboardUserChanged.SignedOutEvent event) {
            activity.finish();
        }

        @Subscribe
        public void onRelaunchApp(RelaunchAppEvent event) {
            // The same event object reaches each registered activity, so the handled flag lets
            // only the first one to receive it launch LaunchActivity.
            if (!event.isHandled()) {
                LaunchActivity.launch(activity, null, null);
                event.markHandled();
            }
        }
    }

    public static class RelaunchAppEvent {
        private boolean handled;

        public boolean isHandled() {
            return handled;
        }

        public void markHandled() {
            handled = true;
        }
    }

    /**
     * Writes the bitmap to BoxerApplication.briefingCacheFile on a worker thread; FileOutputStream
     * truncates the file, so each snapshot replaces the last.
     */
    static final class SaveBitmapTask extends AsyncTask<Void, Void, Object> {
        final Bitmap bitmap;

        SaveBitmapTask(Bitmap screenshot) {
            bitmap = screenshot;
        }

        @Override
        protected Object doInBackground(Void... params) {
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(BoxerApplication.briefingCacheFile);
                // JPEG quality 25 on the 0 to 100 scale keeps the file small at the cost of
                // detail; any failure is only printed.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 25, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }

                    // free the bitmap's memory
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }
}
