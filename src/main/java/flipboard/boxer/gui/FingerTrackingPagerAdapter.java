/*
 * Supplies a ViewPager with one or two pages: the activity's own content and, when paging is
 * enabled, a page that paints the latest screenshot file. The screenshot page is built lazily in
 * instantiateItem. That loads the bitmap and starts a FileObserver, so a rewritten file triggers a
 * reload on the UI thread. As the page-change listener it drives the gesture: starting a drag lets
 * the wallpaper show and refreshes the bitmap. Settling away from the home page then either asks
 * for storage permission or launches the home screen through the strategy.
 */
package flipboard.boxer.gui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.FileObserver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import flipboard.boxer.app.R;

import java.io.File;

class FingerTrackingPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

    final ScreenshotStrategy strategy;
    final int statusBarHeight;
    /**
     * Decoded screenshot shared by the drawing page and refreshScreenshot; null until first loaded
     * and again after recycleScreenshot.
     */
    Bitmap screenshot;
    private View currentView;
    /**
     * Modification time of the file when the bitmap was last decoded; a newer file time forces a
     * reload.
     */
    private long lastModified = 0L;
    private File screenshotFile;
    private FileObserver fileObserver;

    FingerTrackingPagerAdapter(ScreenshotStrategy strategy, File screenshotFile) {
        super();
        this.strategy = strategy;
        statusBarHeight = strategy.activity.getResources().getDimensionPixelSize(R.dimen
                .system_status_bar_height);
        this.screenshotFile = screenshotFile;
    }

    // Index of the page that holds the activity's own content.
    public int getHomeIndex() {
        //noinspection RedundantIfStatement
        if (strategy.enabled && strategy.activity.isRtl()) {
            // In RTL the content sits at index 1, so the screenshot page lands at index 0, on the
            // opposite side from LTR.
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getCount() {
        // Only one page while disabled, so there is nothing to swipe to; changing enabled needs
        // notifyDataSetChanged, which ScreenshotStrategy.setSwipeEnabled calls.
        return strategy.enabled ? 2 : 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public int getItemPosition(Object object) {
        // The content view keeps its home slot across data changes; any other object, the
        // screenshot page, is reported gone so the pager destroys it when the page count changes.
        return isViewFromObject(strategy.getView(), object) ? getHomeIndex() : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        final View view;
        if (position == getHomeIndex()) {
            view = strategy.getView();
        } else {
            view = new View(strategy.activity) {
                private final Rect srcRect = new Rect();
                private final Rect dstRect = new Rect();

                @Override
                protected void onDraw(Canvas canvas) {
                    if (screenshot != null) {
                        // Rows by which the bitmap is taller than the pager: a 1920-pixel bitmap
                        // in a 1845-pixel container with a 75-pixel status bar gives top 75, so
                        // rows 75 to 1920 are stretched onto 0 to 1845.
                        final int top = screenshot.getHeight() - container.getMeasuredHeight();

                        // A height gap larger than the status bar means the file does not match
                        // this layout, and the page is left blank.
                        if (Math.abs(top) <= statusBarHeight) {

                            srcRect.left = 0;
                            srcRect.right = screenshot.getWidth();
                            srcRect.top = top;
                            srcRect.bottom = screenshot.getHeight();

                            dstRect.left = 0;
                            dstRect.right = container.getMeasuredWidth();
                            dstRect.top = 0;
                            dstRect.bottom = container.getMeasuredHeight();

                            canvas.drawBitmap(screenshot, srcRect, dstRect, null);
                        }
                    }
                }
            };
            // refreshScreenshot invalidates this view, so it must be assigned before the first
            // refresh.
            currentView = view;
            refreshScreenshot();
            // Restarts watching so later writes to the file redraw this page.
            watchFile(screenshotFile);
        }
        container.addView(view);
        return view;
    }

    private void watchFile(File screenshotFile) {
        // Only one observer is kept; the previous one is stopped first, and a null file just stops
        // watching.
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }

        if (screenshotFile != null) {
            fileObserver = new FileObserver(screenshotFile.getAbsolutePath(), FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, String path) {
                    if ((event & FileObserver.CLOSE_WRITE) != 0) {
                        // FileObserver delivers events on its own thread, while the bitmap and
                        // view must be touched on the UI thread.
                        strategy.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshScreenshot();
                            }
                        });
                    }
                }
            };
            fileObserver.startWatching();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

        // Removing either page stops the file observer.
        watchFile(null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // Starts a new gesture, make the activity background transparent so we can get a draggy screenshot effect
            strategy.activity.animateBackground(true);

            // Reloads before the page slides into view in case the file changed since the last
            // load.
            refreshScreenshot();

            if (strategy.activity.shouldCaptureSnapshot()) {
                strategy.activity.takeSnapshot(strategy.getView());
            }

        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Idle on the home page means the drag was abandoned, so the snapshot is cleared and
            // the opaque background restored.
            if (strategy.pager.getCurrentItem() == getHomeIndex()) {

                strategy.activity.clearSnapshotShown();
                strategy.activity.animateBackground(false);

            } else if (ActivityCompat.checkSelfPermission(strategy.activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // While this is set, ScreenshotStrategy.onStart leaves the pager alone; request
                // code 1 comes back through SwipeToDismissActivity.onRequestPermissionsResult.
                strategy.pendingPermission = true;
                ActivityCompat.requestPermissions(strategy.activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);

            } else {
                strategy.launchHome();
            }
        }
    }

    void refreshScreenshot() {
        long lastModifiedTime = screenshotFile.lastModified();
        // File.lastModified returns 0 for a missing file, so nothing reloads while a bitmap
        // exists; without one a decode is tried on every call, and a failed decode leaves
        // screenshot null so onDraw paints nothing.
        if (screenshot == null || lastModifiedTime > lastModified) {
            lastModified = lastModifiedTime;
            // The old bitmap is recycled before the new one is decoded, so two full screenshots
            // are not held at once.
            recycleScreenshot();
            screenshot = BitmapFactory.decodeFile(screenshotFile.getAbsolutePath());
            currentView.invalidate();
        }
    }

    public void recycleScreenshot() {
        if (screenshot != null) {
            if (!screenshot.isRecycled()) {
                screenshot.recycle();
            }
        }
        screenshot = null;
    }
}
