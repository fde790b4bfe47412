/*
 * Implements swipe-to-dismiss by wrapping the content in a two-page pager whose second page shows
 * a screenshot; dragging reveals it and settling there launches the home screen. When screenshot
 * paging is unsupported, setSwipeEnabled switches to a fallback. There, a horizontal fling
 * launches home directly, caught by a GestureDetector fed from
 * SwipeToDismissActivity.dispatchTouchEvent. The enabled and swipeFallback flags are never both
 * true. onStart reapplies them on each return, resetting the pager to the home page unless a
 * storage permission request is pending.
 */
package flipboard.boxer.gui;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;

class ScreenshotStrategy implements SwipeToDismissStrategy {

    final SwipeToDismissActivity activity;
    /**
     * Null until wrapView runs; setSwipeEnabled and onStart check for that.
     */
    DisableableViewPager pager;

    private FingerTrackingPagerAdapter pagerAdapter;
    private View screenshotView;
    private GestureDetector gestureDetector;
    /**
     * True when swipe was requested but screenshot paging is unsupported; only then are touches
     * sent to the fling detector.
     */
    private boolean swipeFallback;
    int minFlingVelocity;
    /**
     * Set while a storage permission request is outstanding; cleared only after launchHome starts
     * the home activity.
     */
    boolean pendingPermission;
    boolean enabled;

    ScreenshotStrategy(final SwipeToDismissActivity activity) {
        this.activity = activity;
        pagerAdapter = new FingerTrackingPagerAdapter(this, BoxerApplication.screenshotFile);
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null && e2 != null) {
                    // Only flings that travel further horizontally than vertically count, and they
                    // are consumed even when too slow to launch.
                    float ydist = Math.abs(e1.getRawY() - e2.getRawY());
                    float xdist = Math.abs(e1.getRawX() - e2.getRawX());
                    if (ydist < xdist) {
                        // Velocity is negated in LTR so a leftward fling is positive: -3000 px/s
                        // becomes 3000 and launches home if above minFlingVelocity; in RTL a
                        // rightward fling is already positive.
                        velocityX = activity.isRtl() ? velocityX : -velocityX ;
                        if (velocityX > minFlingVelocity) {
                            launchHome();
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        minFlingVelocity = activity.getResources().getDimensionPixelSize(R.dimen.min_velocity_x_for_launching_home);
    }

    @Override
    public View wrapView(View contentView) {
        activity.setTheme(R.style.SwipeToDismissTheme);
        screenshotView = contentView;
        pager = new DisableableViewPager(activity) {
            @Override
            public boolean isEnabled() {
                boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                // The pager refuses swiping in landscape and where screenshot paging is
                // unsupported, whatever setEnabled was given.
                return super.isEnabled() && BoxerApplication.isScreenshotPagingSupported() && !isLandscape;
            }
        };
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(pagerAdapter);
        // Applies the flag as it stands now; later setSwipeEnabled calls update it again.
        pager.setEnabled(enabled);
        return pager;
    }

    @Override
    public View getView() {
        return screenshotView;
    }

    @Override
    public void onDestroy() {
        // Frees the screenshot bitmap held by the adapter.
        pagerAdapter.recycleScreenshot();
    }

    @Override
    public void onStart() {
        // While a permission request is pending, the pager position and swipe flags are left
        // untouched.
        if (!pendingPermission) {
            if (enabled || swipeFallback) {
                // Goes through the activity, which calls back into setSwipeEnabled here,
                // re-enabling the pager that launchHome disabled and moving it to the home page.
                activity.setSwipeEnabled(true);
            } else {
                activity.setSwipeEnabled(false);
            }

            if (pager != null) {
                // Restores the opaque background that a drag toward the screenshot page replaced.
                activity.animateBackground(false);
                pager.setCurrentItem(pagerAdapter.getHomeIndex(), false);

                // For disabling swipe horizontally.
                if (!enabled) {
                    pager.setEnabled(false);
                }
                activity.clearSnapshotShown();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The slide transition is mirrored in RTL; with swiping fully off, no transition is
        // overridden.
        if (enabled || swipeFallback) {
            if (activity.isRtl()) {
                activity.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            } else {
                activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeFallback) {
            // The detector sees touches only in fallback mode; in paging mode the pager handles
            // the gesture itself.
            return gestureDetector.onTouchEvent(ev);
        }

        return false;
    }

    @Override
    public void setSwipeEnabled(boolean enabled) {
        // Which of the two flags takes the requested value depends on whether screenshot paging is
        // supported; the other is forced false.
        if (BoxerApplication.isScreenshotPagingSupported()) {
            this.enabled = enabled;
            swipeFallback = false;
        } else {
            swipeFallback = enabled;
            this.enabled = false;
        }
        if (pager != null) {
            // getCount depends on enabled, so the adapter is told before the pager moves to the
            // home index, which also depends on enabled and RTL.
            pagerAdapter.notifyDataSetChanged();
            // Uses the requested value, while the pager's own isEnabled still vetoes it where
            // paging is unsupported or in landscape.
            pager.setEnabled(enabled);
            pager.setCurrentItem(pagerAdapter.getHomeIndex(), false);
        }
    }

    void launchHome() {
        try {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Targets one launcher package; if it does not resolve, nothing is launched and the
            // pager and pendingPermission stay as they are.
            homeIntent.setPackage("com.sec.android.app.launcher");
            if (homeIntent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                ActivityOptions activityOptions = null;
                // Paging mode uses the fade animations; the other modes use a directional slide,
                // mirrored for RTL.
                if (enabled) {
                    activityOptions = ActivityOptions.makeCustomAnimation(activity,
                            R.anim.home_zeropage_fade_in, R.anim.home_zeropage_fade_out);
                } else {
                    if (activity.isRtl()) {
                        activityOptions = ActivityOptions.makeCustomAnimation(activity,
                                R.anim.enter_from_left, R.anim.exit_to_right);
                    } else {
                        activityOptions = ActivityOptions.makeCustomAnimation(activity,
                                R.anim.enter_from_right, R.anim.exit_to_left);
                    }
                }
                activity.startActivity(homeIntent, activityOptions.toBundle());
                // Disabled so the pager cannot be dragged while the home screen takes over;
                // onStart re-enables it through setSwipeEnabled.
                pager.setEnabled(false);
                pendingPermission = false;
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onPermissionResult(int[] grantResults) {
        // An empty result means the request was interrupted; the pager returns to the home page
        // and no launch happens.
        if (grantResults.length == 0) {
            // The permission request was canceled.
            pager.setCurrentItem(pagerAdapter.getHomeIndex(), false);
        } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Denied with no rationale allowed means the system will not prompt again, so a
            // non-cancelable dialog offers the app settings or skipping, and both choices launch
            // home first.
            LayoutInflater inflater = activity.getLayoutInflater();

            View view = inflater.inflate(R.layout.samsung_dialog_permission_required, null);

            final TextView textView = (TextView) view.findViewById(R.id.samsung_permission_required_text);
            textView.setText(activity.getString(R.string.samsung_permission_required, activity.getString(R.string.samsung_storage)));

            new AlertDialog.Builder(activity)
                    .setView(view)
                    .setPositiveButton(R.string.samsung_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchHome();
                            // Opens this app's details screen in system settings, where the
                            // permission can be granted by hand.
                            final Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(i);
                        }
                    })
                    .setNegativeButton(R.string.samsung_skip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchHome();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            // Permission granted.
            launchHome();
        }
    }
}
