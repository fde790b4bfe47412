/*
 * Lets the user swipe horizontally from this activity's content to the home screen, using one of
 * two strategies chosen in onCreate. ScrollSwipeHandler turns drags into scroll offsets for a
 * ZeroPageScroller and applies them in order on a background thread. ScreenshotSwipeHandler either
 * puts the content in a two-page pager beside a screenshot of the home screen or launches home on
 * a fast fling. The activity forwards touch, lifecycle, configuration, back, permission and
 * setContentView calls to the chosen handler, so onCreate must run before any of them.
 */
package app.zalbenor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import flipboard.boxer.BoxerApplication;
import flipboard.briefings.app.R;
import app.util2.DisplayUtils;
import zeropage.ZeroPageFeature;
import zeropage.ZeroPageScroller;

import java.io.File;
import java.util.ArrayList;

public abstract class SwipeToHomeActivity extends BaseActivity {

    /**
     * Contract between the activity and a swipe strategy: each overridden activity method forwards
     * to the matching method here. A null from getContentView makes the activity fall back to its
     * own content view and findViewById.
     */
    interface SwipeHandler {
        View getContentView();

        void onBackPressed();

        View wrapContentView(View view);

        boolean dispatchTouchEvent(MotionEvent event);

        void onConfigurationChanged(Configuration newConfig);

        void onDestroy();

        void onStart();

        void setEnabled(boolean enabled);
    }

    /**
     * Converts a horizontal drag into offsets on a ZeroPageScroller. The offset rests at
     * stopPosition (+screenWidth, or -screenWidth in RTL) and moves toward 0 as the finger
     * travels. An animation settles it at 0 (opened) or back at stopPosition.
     */
    class ScrollSwipeHandler implements SwipeHandler{
        boolean enabled;
        boolean isDragging = false;
        boolean rtlFromIntent = false;
        int screenWidth;
        int lastX;
        int lastY;
        int dragOrigin;
        int maxFlingVelocity;
        int edgeSlop;
        int orientation;
        VelocityTracker velocityTracker;
        ValueAnimator offsetAnimator;
        /**
         * pendingDown is set on ACTION_DOWN and means a drag may still start. pendingOpen becomes
         * true once the scroller has accepted a scroll to just inside the rest position; from then
         * on offsets are sent at once instead of buffered.
         */
        boolean pendingDown = false;
        boolean pendingOpen = false;
        HandlerThread updateThread;
        ScrollUpdateHandler updateHandler;
        ZeroPageScroller scroller;

        /**
         * Offsets buffered during a drag until canScrollTo succeeds, then replayed in order by
         * flushPendingOffsets.
         */
        private ArrayList<Integer> pendingOffsets;

        ScrollSwipeHandler(){
            // Width in pixels fixes the rest position. It is re-read only when the orientation
            // changes.
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            offsetAnimator = new ValueAnimator();
            // A horizontal move must cover at least this many pixels, for example 42 px at a
            // density of 3, before dragging starts.
            edgeSlop = DisplayUtils.dpToPx(SwipeToHomeActivity.this, 14.0F);
            maxFlingVelocity = ViewConfiguration.get(getApplicationContext()).getScaledMaximumFlingVelocity();
            orientation = getResources().getConfiguration().orientation;
            pendingOffsets = new ArrayList<>();
            scroller = new ZeroPageScroller(SwipeToHomeActivity.this);
            if (getIntent() != null){
                rtlFromIntent = getIntent().getBooleanExtra("supportRtl", false);
            }
            // Scroll offsets are applied on this low-priority thread, so the 10 ms pauses in
            // handleMessage don't block the UI thread. getLooper waits until the started thread
            // has created its looper.
            updateThread = new HandlerThread("ZeroPageUpdateThread");
            updateThread.setPriority(Thread.MIN_PRIORITY);
            updateThread.start();
            updateHandler = new ScrollUpdateHandler(updateThread.getLooper());
        }

        @Override
        public View getContentView() {
            return null;
        }

        @Override
        public void onBackPressed() {

        }

        @Override
        public View wrapContentView(View view) {
            return view;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // When disabled, no velocity is tracked and no state changes; the last drag flag is
            // reported as it stands.
            if (!enabled){
                return isDragging;
            }
            // While the scroller is still moving from an earlier gesture, new touches are consumed
            // without starting a drag.
            if (!isDragging && scroller.isScrolling()){
                return true;
            }
            if (velocityTracker == null){
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
            int curX = (int) event.getX();
            int curY = (int) event.getY();
            int stopPosition;
            if (isRtl){
                stopPosition = -screenWidth;
            } else {
                stopPosition = screenWidth;
            }
            int dx = Math.abs(curX - lastX);
            int dy = Math.abs(curY - lastY);
            // Angle of the move from horizontal in radians. dx and dy are measured from
            // lastX/lastY, which stay at the down point until a drag starts or the finger backs
            // off.
            float angle = (float)Math.atan2(dy, dx);
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:{
                    // Every new gesture starts from a cleared buffer and cleared flags, whatever
                    // the previous gesture left behind.
                    resetState();
                    pendingDown = true;
                    lastX = curX;
                    dragOrigin = curX;
                    lastY = curY;
                    break;
                }
                case MotionEvent.ACTION_MOVE:{
                    if (pendingDown || isDragging){
                        if (isDragging){
                            // A move back toward the rest position drops buffered and queued
                            // offsets, so the scroller jumps to the newest position instead of
                            // replaying older ones.
                            if (isRtl? lastX > curX : lastX < curX){
                                pendingOffsets.clear();
                                updateHandler.cancelPending();
                            }
                            lastX = curX;
                            lastY = curY;
                            // Offset follows the finger from where the drag began. Example LTR:
                            // screenWidth 1080, dragOrigin 900, curX 600 gives 600 + 1080 - 900 =
                            // 780. Moving past the origin toward rest is clamped to 1080.
                            int distance = curX + stopPosition - dragOrigin;
                            if (isRtl? distance < stopPosition : distance > stopPosition){
                                distance = stopPosition;
                            }
                            // Nothing is sent only when the scroller reads x 0 and the finger sits
                            // at the rest position.
                            if (scroller.getScrollPosition().x != 0 || distance != stopPosition){
                                if (!pendingOpen){
                                    pendingOffsets.add(distance);
                                    // One pixel inside the rest position (1079 for width 1080, or
                                    // -1079 in RTL). A successful scroll there means the scroller
                                    // is ready, so the buffered offsets can be replayed.
                                    int startPos = stopPosition;
                                    if (isRtl){
                                        startPos ++;
                                    }else {
                                        startPos --;
                                    }
                                    if (canScrollTo(startPos, 0)){
                                        flushPendingOffsets();
                                        pendingOpen = true;
                                    }
                                }else {
                                    sendOffset(distance, 0);
                                }
                            }
                        }else {
                            // Before a drag starts, a move back toward rest re-bases lastX/lastY,
                            // so the slop check below measures from this new point.
                            if (isRtl? lastX > curX : lastX < curX){
                                lastX = curX;
                                lastY = curY;
                                pendingOffsets.clear();
                                updateHandler.cancelPending();
                                break;
                            }
                            // Only start dragging on a mostly horizontal move past the edge slop.
                            if (angle > 1.1309735f){
                                break;
                            }
                            // Needs at least edgeSlop of horizontal travel and no more than
                            // edgeSlop of vertical travel. Example with edgeSlop 42: dx 50 and dy
                            // 10 start a drag, while dx 30 or dy 60 keep waiting.
                            if (dy > edgeSlop || dx < edgeSlop){
                                break;
                            }
                            int startPos = stopPosition;
                            if (isRtl){
                                startPos ++;
                            }else {
                                startPos --;
                            }
                            // Result ignored here: the scroller is asked to move to just inside
                            // rest when the drag starts, and later moves retry the call until it
                            // succeeds.
                            canScrollTo(startPos, 0);
                            isDragging = true;
                            // The origin moves to the point where the drag was recognised, so the
                            // offset starts at the rest position rather than jumping by the slop
                            // already travelled.
                            dragOrigin = curX;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:{
                    if (pendingDown || isDragging){
                        if (isDragging){
                            // Velocity in pixels per second, capped at the system's maximum fling
                            // velocity.
                            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                            int vx = (int) velocityTracker.getXVelocity();
                            int distance = curX + stopPosition - dragOrigin;
                            if (isRtl? distance < stopPosition : distance > stopPosition) {
                                distance = stopPosition;
                            }
                            if (scroller.getScrollPosition().x != 0 || distance != stopPosition){
                                if (!pendingOpen){
                                    // If the scroller never became ready, the buffered offsets are
                                    // sent now, so they are queued before the settle animation's
                                    // frames.
                                    flushPendingOffsets();
                                }
                                if (isRtl){
                                    // RTL mirror of the rule below with the velocity signs
                                    // swapped. The threshold 0.72 * stopPosition is negative here,
                                    // and distance >= it means the drag covered at least 28% of
                                    // the width.
                                    boolean open = !(vx <= -2200 || (vx < 2200 && !(distance >= (stopPosition * 0.72f))));
                                    animateTo(distance, 300, open);
                                }else {
                                    // Opens (animates to 0) unless vx >= 2200 or the drag stayed
                                    // above 72% of the width without a leftward fling. Example
                                    // width 1080 (threshold 777.6): distance 700 at vx 0 opens;
                                    // distance 900 at vx -2500 opens; distance 500 at vx 2500
                                    // returns to 1080.
                                    boolean open = !(vx >= 2200 || (vx > -2200 && !(distance <= (stopPosition * 0.72f))));
                                    animateTo(distance, 300, open);
                                }
                            }
                        }
                        lastX = curX;
                        lastY = curY;
                        resetState();
                        recycleVelocityTracker();
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:{
                    // A cancelled gesture queues offset 0 and clears all drag state.
                    sendOffset(0, 0);
                    resetState();
                    recycleVelocityTracker();
                    break;
                }
            }
            return isDragging;
        }

        private void flushPendingOffsets(){
            // Offsets are sent in the order they were collected, then the buffer is emptied so
            // they are never replayed twice.
            if (pendingOffsets != null && pendingOffsets.size() > 0){
                for (Integer offset : pendingOffsets) {
                    sendOffset(offset, 0);
                }
                pendingOffsets.clear();
            }
        }

        private void resetState() {
            // Recreates the buffer if it is missing, so callers can always add to it after a
            // reset.
            if (pendingOffsets == null){
                pendingOffsets = new ArrayList<>();
            }
            pendingOffsets.clear();
            pendingDown = false;
            isDragging = false;
            pendingOpen = false;
        }

        private void recycleVelocityTracker() {
            // The tracker is obtained lazily on the first event of a gesture and released at its
            // end; null marks that none is held.
            if (velocityTracker != null) {
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        /**
         * Animates from start to the target chosen by the third argument, over duration ms with
         * deceleration.
         */
        private void animateTo(int start, int duration, boolean reverse){
            if (offsetAnimator == null){
                offsetAnimator = new ValueAnimator();
            }
            // A running animation keeps its current values and listener; start() is then called on
            // it again.
            if (!offsetAnimator.isRunning()){
                offsetAnimator.removeAllUpdateListeners();
                offsetAnimator.removeAllListeners();
                // A true third argument animates to 0 and false to the resting position. Every
                // frame goes through the same update queue as the drag offsets.
                offsetAnimator.setIntValues(start, reverse ? 0 : (isRtl ? -screenWidth : screenWidth));
                offsetAnimator.setInterpolator(new DecelerateInterpolator());
                offsetAnimator.setDuration(duration);
                offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int offset = (int) animation.getAnimatedValue();
                        sendOffset(offset, 0);
                    }
                });
            }
            offsetAnimator.start();
        }

        /**
         * False when there is no scroller or when scroller.scrollTo refuses the position.
         */
        public boolean canScrollTo(int distance, int duration){
            return scroller != null && scroller.scrollTo(distance, duration);
        }

        /**
         * Wraps the offset in a Bundle under "offsetX" and queues it on the update thread; the
         * duration argument is not put in the message.
         */
        public void sendOffset(int distance, int duration){
            Bundle data = new Bundle();
            data.putInt("offsetX", distance);
            updateHandler.postOffset(data);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Only an orientation change re-reads the width, so the rest position and the 72%
            // threshold follow the new width.
            if (orientation != newConfig.orientation){
                screenWidth = getResources().getDisplayMetrics().widthPixels;
                orientation = newConfig.orientation;
            }
        }

        @Override
        public void onDestroy() {
            // quitSafely lets messages that are already due finish; cancelPending then removes any
            // that remain.
            updateThread.quitSafely();
            updateHandler.cancelPending();
        }

        @Override
        public void onStart() {

        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Handler on the update thread. Its two methods that touch the queue are synchronized on
         * the handler, so posting and cancelling from the UI thread don't interleave.
         */
        public class ScrollUpdateHandler extends Handler{

            public ScrollUpdateHandler(Looper looper) {
                super(looper);
            }

            public synchronized void cancelPending(){
                removeCallbacksAndMessages(null);
            }

            public synchronized void postOffset(Bundle data){
                Message msg = new Message();
                msg.what = 1;
                msg.setData(data);
                sendMessage(msg);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:{
                        int newOffset = msg.getData().getInt("offsetX", 0);
                        if (newOffset != scroller.getScrollPosition().x){
                            scroller.scrollTo(newOffset, 0);
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * SwipeHandler that puts a home screen screenshot beside the content in a pager when briefing
     * is enabled, and otherwise detects flings with a GestureDetector. setEnabled keeps at most
     * one of pagerEnabled and flingEnabled true.
     */
    class ScreenshotSwipeHandler implements SwipeHandler{
        PagerSwipeHandler viewPager;
        private View contentView;
        private ScreenshotPages adapter;
        private GestureDetector gestureDetector;
        /**
         * Minimum horizontal fling velocity in pixels per second for FlingListener to go home.
         */
        int edgeSize;
        private boolean flingEnabled;
        boolean pagerEnabled;
        /**
         * Set when a storage permission request is started. While set, onStart leaves the swipe
         * mode and pager page alone; goHome clears it.
         */
        boolean awaitingPermission;

        ScreenshotSwipeHandler(){
            // The adapter watches and draws the cached home screen image file.
            adapter = new ScreenshotPages(BoxerApplication.homescreenCacheFile);
            gestureDetector = new GestureDetector(SwipeToHomeActivity.this, new FlingListener());
            edgeSize = getResources().getDimensionPixelSize(R.dimen.min_velocity_x_for_launching_home);
        }

        @Override
        public View getContentView() {
            return contentView;
        }

        @Override
        public void onBackPressed() {
            // Only when a swipe mode is on, this replaces the transition for the back navigation
            // just handled by super.onBackPressed, mirrored for RTL.
            if (pagerEnabled || flingEnabled){
                if (isLayoutRtl()){
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                }else {
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                }
            }
        }

        @Override
        public View wrapContentView(View view) {
            // The theme is set before the wrapped view is returned and installed as the real
            // content view.
            setTheme(R.style.SwipeToDismissTheme);
            contentView = view;
            // The pager stays locked in landscape and whenever briefing is disabled, whatever
            // setEnabled passed. In flingEnabled mode, swipes reach goHome only through the fling
            // detector.
            viewPager = new PagerSwipeHandler(SwipeToHomeActivity.this){
                @Override
                public boolean isEnabled() {
                    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    return super.isEnabled() && BoxerApplication.isBriefingEnabled() && !landscape;
                }
            };
            // The adapter also listens for page changes, so it can dim the window and launch home
            // when the pager settles on the screenshot.
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(adapter);
            // The pager starts in the mode setEnabled chose, which may have run before
            // wrapContentView.
            viewPager.setEnabled(pagerEnabled);
            return viewPager;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // In pager mode the pager receives touches through the normal view tree; only fling
            // mode reads events here.
            if (flingEnabled){
                return gestureDetector.onTouchEvent(event);
            }
            return false;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        @Override
        public void onDestroy() {
            adapter.watchFile(null);
            adapter.recycleScreenshot();
        }

        @Override
        public void onStart() {
            // Re-syncs swipe state on each start, returns the pager to the content page without
            // animation and undims the window, unless a permission request is in progress.
            if (!awaitingPermission) {
                if (pagerEnabled || flingEnabled) {
                    setSwipeEnabled(true);
                } else {
                    setSwipeEnabled(false);
                }
                if (viewPager != null) {
                    setWindowDimmed(false);
                    viewPager.setCurrentItem(adapter.getHomePageIndex(), false);
                    if (!pagerEnabled) {
                        viewPager.setEnabled(false);
                    }
                    onContentRestored();
                }
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The briefing flag picks the mode at call time, so at most one of the two flags ends
            // up true.
            if(BoxerApplication.isBriefingEnabled()) {
                pagerEnabled = enabled;
                flingEnabled = false;
            }else {
                flingEnabled = enabled;
                pagerEnabled = false;
            }
            if(viewPager != null) {
                // getCount (2 or 1) and getHomePageIndex depend on pagerEnabled, so the pager must
                // re-query the adapter before it is moved to the content page.
                adapter.notifyDataSetChanged();
                viewPager.setEnabled(enabled);
                viewPager.setCurrentItem(adapter.getHomePageIndex(), false);
            }
        }

        /**
         * Starts the home activity of one fixed launcher package with the extra fromMinusOnePage.
         * If nothing resolves, it returns without launching, leaves state as it is and plays no
         * transition.
         */
        void goHome(){
            try{
                Intent intent =
                        new Intent(Intent.ACTION_MAIN)
                                .addCategory(Intent.CATEGORY_HOME)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                .setPackage("com.sec.android.app.launcher");

                intent.putExtra("fromMinusOnePage", true);
                if (intent.resolveActivityInfo(getPackageManager(), 0) == null) {
                    return;
                }
                startActivity(intent);

                // Pager mode fades because the screenshot has already slid in; fling mode slides
                // the whole activity out, mirrored for RTL.
                if(pagerEnabled) {
                    overridePendingTransition(R.anim.home_zeropage_fade_in, R.anim.home_zeropage_fade_out);
                }else {
                    if (isLayoutRtl()) {
                        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                    } else {
                        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                    }
                }
                // Locks the pager after leaving, so it stays on its current page until onStart or
                // setEnabled resets it.
                viewPager.setEnabled(false);
                awaitingPermission = false;

            }catch (ActivityNotFoundException e){
                e.printStackTrace();
            }
        }

        public void onPermissionResult(int[] grantResults){
            // An empty result means the request was interrupted, so the pager returns to the
            // content page without launching home.
            if(grantResults.length==0){
                viewPager.setCurrentItem(adapter.getHomePageIndex(), false);
            }else if(grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(SwipeToHomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                goHome();
            }else{
                View dialogView = getLayoutInflater().inflate(R.layout.samsung_dialog_permission_required, null);
                TextView permissionText = dialogView.findViewById(R.id.samsung_permission_required_text);
                permissionText.setText(getString(R.string.samsung_permission_required, getString(R.string.samsung_storage)));
                // Not cancelable, so the user must pick a button. Both buttons go home, and the
                // positive one also opens this package's app details settings.
                new AlertDialog.Builder(SwipeToHomeActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(R.string.samsung_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goHome();
                                Uri packageURI = Uri.fromParts("package", getPackageName(), null);
                                Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(packageURI);
                                startActivity(settings);
                            }
                        })
                        .setNegativeButton(R.string.samsung_skip, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               goHome();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }

        /**
         * Pager adapter that shows the home screen screenshot next to the content
         * and opens the launcher when the pager settles on the screenshot page.
         */
        private class ScreenshotPages extends PagerAdapter implements ViewPager.OnPageChangeListener {

            /**
             * Decoded screenshot, or null before the first load or after recycleScreenshot.
             */
            Bitmap screenshot;
            /**
             * Tolerance in pixels between screenshot height and pager height before drawing is
             * skipped.
             */
            final int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.system_status_bar_height);
            private View pageView;
            /**
             * Modification time of the file at the last decode, compared against the file to skip
             * redundant decodes.
             */
            private long lastModified = 0L;
            private FileObserver fileObserver;
            private File screenshotFile;
            ScreenshotPages(File screenshotFile) {
                this.screenshotFile = screenshotFile;
            }

            /**
             * Replaces any current observer; passing null just stops watching. A CLOSE_WRITE on
             * the file triggers a reload on the UI thread, because FileObserver delivers events on
             * its own thread and the reload touches views.
             */
            private void watchFile(File file) {
                if (fileObserver != null) {
                    fileObserver.stopWatching();
                    fileObserver = null;
                }
                if (file != null) {
                    fileObserver = new FileObserver(file.getAbsolutePath(), FileObserver.CLOSE_WRITE) {
                        @Override
                        public void onEvent(int event, String path) {
                            if ((event & FileObserver.CLOSE_WRITE) != 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadScreenshot();
                                    }
                                });
                            }
                        }
                    };
                    fileObserver.startWatching();
                }
            }

            /**
             * Index of the content page. In RTL pager mode it is 1, so the screenshot sits on page
             * 0 to its left; in every other case it is 0.
             */
            public int getHomePageIndex() {
                if (pagerEnabled){
                    return (isLayoutRtl() ? 1 : 0);
                }
                return 0;
            }

            @Override
            public int getItemPosition(Object object) {
                // The content view keeps its index across notifyDataSetChanged. The screenshot
                // page returns POSITION_NONE, so the pager destroys it and instantiates it again.
                if (isViewFromObject(getContentView(), object)) {
                    return getHomePageIndex();
                } else {
                    return POSITION_NONE;
                }
            }

            /**
             * Safe to call repeatedly; the field is cleared even if the bitmap was already
             * recycled elsewhere.
             */
            public void recycleScreenshot() {
                if (screenshot != null && !screenshot.isRecycled()) {
                    screenshot.recycle();
                }
                screenshot = null;
            }

            void reloadScreenshot() {
                long modified = screenshotFile.lastModified();
                // Avoid decoding the file again if it hasn't been modified since the last load.
                if (screenshot == null || modified > lastModified) {
                    lastModified = modified;
                    recycleScreenshot();
                    screenshot = BitmapFactory.decodeFile(screenshotFile.getAbsolutePath());
                    pageView.invalidate();
                }
            }

            @Override
            public int getCount() {
                // Pager mode shows content plus screenshot; otherwise only the content page
                // exists, so it cannot be swiped.
                return pagerEnabled ? 2 : 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                // Removing any page stops the file observer; instantiating the screenshot page
                // starts it again.
                watchFile(null);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                // The content page is the view given to wrapContentView. Any other position builds
                // a view that draws the cached screenshot, loads it and starts watching the file.
                if (position == getHomePageIndex()) {
                    view = getContentView();
                } else {
                    pageView = new View(SwipeToHomeActivity.this) {
                        Rect sourceRect = new Rect();
                        Rect destRect = new Rect();

                        @Override
                        protected void onDraw(Canvas canvas) {
                            if (screenshot != null) {
                                // Example: screenshot 2400 px high, container 2340,
                                // statusBarHeight 72. The diff is 60, which is within tolerance,
                                // so rows 60 to 2400 (2340 rows) are drawn into the full container
                                // height.
                                int diff = screenshot.getHeight() - container.getMeasuredHeight();
                                if (Math.abs(diff) > statusBarHeight) {
                                    // Don't draw a screenshot whose height doesn't match the container.
                                    return;
                                }
                                sourceRect.left = 0;
                                sourceRect.right = screenshot.getWidth();
                                sourceRect.top = diff;
                                sourceRect.bottom = screenshot.getHeight();
                                destRect.left = 0;
                                destRect.right = container.getMeasuredWidth();
                                destRect.top = 0;
                                destRect.bottom = container.getMeasuredHeight();
                                canvas.drawBitmap(screenshot, sourceRect, destRect, null);
                            }
                        }
                    };
                    reloadScreenshot();
                    watchFile(screenshotFile);
                    view = pageView;
                }
                container.addView(view);
                return view;
            }

            @Override
            public void onPageSelected(int pageIndex) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a drag starts, the window shows the wallpaper with a transparent background
                // and the screenshot is refreshed before it slides in.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    setWindowDimmed(true);
                    reloadScreenshot();
                    if (shouldNotifySwipeStart()) {
                        onSwipeStarted(getContentView());
                    }

                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // At rest on the content page the window is undimmed. At rest on the
                    // screenshot page, home is launched, after a storage permission request if the
                    // permission is missing.
                    if (viewPager.getCurrentItem() == getHomePageIndex()) {
                        onContentRestored();
                        setWindowDimmed(false);
                    }else if(ContextCompat.checkSelfPermission(SwipeToHomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                        awaitingPermission = true;
                        // Request code 1 is the one onRequestPermissionsResult routes to
                        // onPermissionResult.
                        ActivityCompat.requestPermissions(SwipeToHomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }else{
                        goHome();
                    }
                }
            }
        }

        class FlingListener extends GestureDetector.SimpleOnGestureListener{

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event can be null when the gesture's down event was not seen.
                if (e1 == null){
                    return false;
                }
                // Horizontal travel must exceed vertical travel; any such fling is consumed even
                // below the threshold.
                if (Math.abs(e1.getRawY() - e2.getRawY()) < Math.abs(e1.getRawX() - e2.getRawX())){
                    // In LTR the sign is flipped so a leftward fling is positive. Example:
                    // velocityX -3000 gives 3000, which goes home if it exceeds edgeSize.
                    float velocity = isLayoutRtl() ? velocityX : -velocityX;
                    if(velocity > edgeSize) {
                        goHome();
                    }
                    return true;
                }
                return false;
            }
        }
    }

    private int touchSlop;
    /**
     * Horizontal travel in pixels (14dp) after which a touch is taken away from the content for
     * the scroll swipe.
     */
    private int edgeThreshold;
    private int lastDownX;
    private int lastDownY;
    /**
     * 0 while undecided after ACTION_DOWN, 1 once the swipe has claimed the gesture, 2 once a
     * vertical move has given it to the content.
     */
    private int swipeState;
    private SwipeHandler swipeHandler;
    /**
     * Computed once in onCreate with the same rule as isLayoutRtl; ScrollSwipeHandler uses it for
     * direction and rest position.
     */
    boolean isRtl;

    /**
     * RTL is honoured only when the O flag is active; otherwise layout is always treated as LTR.
     * Unlike isRtl, this reads the configuration on every call.
     */
    boolean isLayoutRtl() {
        if (BoxerApplication.isFlagOActive()) {
            int dir = getResources().getConfiguration().getLayoutDirection();
            if (dir == View.LAYOUT_DIRECTION_RTL) {
                return true;
            }
        }
        return false;
    }

    void setWindowDimmed(boolean fadeIn) {
        if(fadeIn) {
            // The wallpaper flag is added before the fade to transparent, so the wallpaper shows
            // through as the background clears.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            animateBackgroundColor(Color.TRANSPARENT, 300, null);
        } else {
            // The wallpaper flag is cleared only after the fade to black ends, so it never
            // disappears before the background is opaque.
            animateBackgroundColor(Color.BLACK, 300, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
                }
            });
        }
    }

    /**
     * Enables or disables swiping to go Home.
     */
    public void setSwipeEnabled(boolean enabled) {
        swipeHandler.setEnabled(enabled);
    }

    @Override
    public View getContentView() {
        // Lookups go to the view passed to setContentView rather than to the wrapping pager; null
        // means no wrapping.
        View view = swipeHandler.getContentView();
        return view == null ? super.getContentView() : view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // The handler sees every event first, before this method decides whether the content still
        // receives the gesture.
        swipeHandler.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN){
            lastDownX = (int) ev.getX();
            lastDownY = (int) ev.getY();
            swipeState = 0;
            return super.dispatchTouchEvent(ev);
        }
        if (swipeState == 0){
            // A vertical move beyond the system touch slop hands the rest of the gesture to the
            // content.
            if (Math.abs(ev.getY() - lastDownY) > touchSlop){
                swipeState = 2;
                return super.dispatchTouchEvent(ev);
            }
            if (swipeHandler instanceof ScrollSwipeHandler){
                ScrollSwipeHandler handler = (ScrollSwipeHandler) swipeHandler;
                // Example LTR: edgeThreshold 42, down at x 800, now at 750. The 50 px of leftward
                // travel exceed the threshold, so the gesture is claimed.
                if (handler.enabled && (isRtl ? ev.getX() - lastDownX : lastDownX - ev.getX()) > edgeThreshold){
                    swipeState = 1;
                    // The content receives a cancel copy of the current event, so its views drop
                    // any pressed or scrolling state. After that, state 1 stops later events from
                    // reaching it.
                    MotionEvent copy = MotionEvent.obtain(ev);
                    copy.setAction(MotionEvent.ACTION_CANCEL);
                    return super.dispatchTouchEvent(copy);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        if (swipeState == 2){
            return super.dispatchTouchEvent(ev);
        }
        return false;
    }

    @Override
    public View findViewById(int id){
        View view = swipeHandler.getContentView();
        return view == null ? super.findViewById(id) : view.findViewById(id);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        swipeHandler.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        swipeHandler.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RTL is fixed here for the activity's lifetime; ScrollSwipeHandler reads this value on
        // every touch.
        isRtl = BoxerApplication.isFlagOActive() && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        edgeThreshold = DisplayUtils.dpToPx(this, 14.0F);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        try{
            // Any Throwable from the feature check or from building the scroll handler falls back
            // to the screenshot handler, so swipeHandler is never left null after onCreate.
            if(new ZeroPageFeature().isSupported(1)) {
                swipeHandler = new ScrollSwipeHandler();
            }else{
                swipeHandler = new ScreenshotSwipeHandler();
            }
        }catch (Throwable e){
            e.printStackTrace();
            swipeHandler = new ScreenshotSwipeHandler();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        swipeHandler.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                ((ScreenshotSwipeHandler)swipeHandler).onPermissionResult(grantResults);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        swipeHandler.onStart();
    }

    @Override
    public void setContentView(View view) {
        // The handler may return a wrapper, such as a pager holding the view; that wrapper becomes
        // the window content.
        super.setContentView(swipeHandler.wrapContentView(view));
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated without a parent and routed through the View overload, so layouts from
        // resources are wrapped in the same way.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }
}
