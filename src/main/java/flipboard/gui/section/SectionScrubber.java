/*
 * Shows a horizontal page scrubber made of a left label, a seek bar, a right label and a busy
 * spinner inflated from a layout. Page indexes map onto a seek-bar progress scale of 0 to 10000 in
 * setPosition, and user drags map back to the nearest page in onProgressChanged, which notifies
 * the ScrubberListener only when that page changes. The listener also hears when a drag ends.
 * onMeasure limits the bar to the width of one dot drawable per page, and drawForPage paints the
 * labels and the bar at any page onto a caller's canvas without changing the stored position.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import ads.PerfTracer;

import flipboard.core.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;

public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {

    public interface ScrubberListener {
        /**
         * Receives the zero-based page index the user has dragged to.
         */
        public void onScrub(int index);

        public void onScrubFinished();
    }

    private FLBusyView spinner;
    private FLStaticTextView leftLabel;
    private SeekBar scrubber;
    private FLStaticTextView rightLabel;

    private ScrubberListener listener;
    /**
     * Read by both page-to-progress and progress-to-page mappings and by onMeasure to cap the bar
     * width.
     */
    private int pageCount = 5;
    /**
     * Last page set by code or reached by dragging; onProgressChanged compares against it to
     * suppress repeat callbacks.
     */
    private int position;
    private int childHeight;

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private int maxChildHeight() {
        int h = 0;

        // Every child is checked, whatever its visibility.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            h = Math.max(child.getMeasuredHeight(), h);
        }

        return h;
    }

    private int[] computeVerticalBounds(View child, int maxChildHeight, int ourHeight) {

        int[] bounds = new int[2];

        // Children are centred on the tallest child and aligned to this view's bottom. Example:
        // ourHeight 48, max 40, child 20 → bottom 48 − 10 = 38, top 18.
        int bottom = ourHeight - (maxChildHeight - child.getMeasuredHeight()) / 2;

        bounds[0] = bottom - child.getMeasuredHeight();
        bounds[1] = bottom;

        return bounds;
    }

    private void initViews() {
        inflate(getContext(), R.layout.section_scrubber, this);

        leftLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_left_label);
        rightLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_right_label);
        scrubber = (SeekBar) findViewById(R.id.section_scrubber);
        scrubber.setOnSeekBarChangeListener(this);
        // onProgressChanged divides by the literal 10000 while setPosition uses getMax, so the two
        // only agree while this value stays 10000.
        scrubber.setMax(10000);
        spinner = (FLBusyView) findViewById(R.id.section_scrubber_spinner);
    }

    /**
     * Only the labels and the bar are drawn; the spinner is not.
     */
    public void drawForPage(Canvas canvas, int page) {
        PerfTracer.beginSection("SectionScrubber:drawForPage");
        if (leftLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(leftLabel.getLeft(), leftLabel.getTop());
            leftLabel.draw(canvas);
            canvas.restore();
        }
        if (rightLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(rightLabel.getLeft(), rightLabel.getTop());
            rightLabel.draw(canvas);
            canvas.restore();
        }

        // Render the scrubber out to this particular canvas
        int lastPosition = this.position;
        // The bar's progress is switched to the requested page for this one draw and the earlier
        // position is put back afterwards, which resets both the progress and the position field.
        this.setPosition(page);
        canvas.save();
        canvas.translate(scrubber.getLeft(), scrubber.getTop());
        scrubber.draw(canvas);
        this.setPosition(lastPosition);
        canvas.restore();
    }

    public int getMeasuredChildHeight() {
        return childHeight;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int height = b - t;
        int maxHeight = maxChildHeight();

        // The spinner width is reserved on both sides and the labels, bar and two item_space gaps
        // are centred in what remains. Example with l 0, width 1000, spinner 40, labels 100 each,
        // bar 600, item_space 16: beginFill 920, childSum 832, childFill 44, so the left label
        // starts at 84.
        int beginWidth = spinner.getMeasuredWidth();
        int beginFill = r - l - beginWidth * 2;
        int childSum = leftLabel.getMeasuredWidth() + scrubber.getMeasuredWidth() + rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space) * 2;
        int childFill = (beginFill - childSum) / 2;

        int childLeft = l + beginWidth + childFill;
        if (leftLabel.getVisibility() != GONE) {
            int[] vBounds = computeVerticalBounds(leftLabel, maxHeight, height);
            leftLabel.layout(childLeft, vBounds[0], childLeft + leftLabel.getMeasuredWidth(), vBounds[1]);
        }

        childLeft += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);
        int[] vBounds = computeVerticalBounds(scrubber, maxHeight, height);
        scrubber.layout(childLeft, vBounds[0], childLeft + scrubber.getMeasuredWidth(), vBounds[1]);

        childLeft += scrubber.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);
        if (rightLabel.getVisibility() != GONE) {
            vBounds = computeVerticalBounds(rightLabel, maxHeight, height);
            rightLabel.layout(childLeft, vBounds[0], childLeft + rightLabel.getMeasuredWidth(), vBounds[1]);
        }

        // The spinner follows the right label after the smaller item_space_mini gap.
        childLeft += rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        vBounds = computeVerticalBounds(spinner, maxHeight, height);
        spinner.layout(childLeft, vBounds[0], childLeft + spinner.getMeasuredWidth(), vBounds[1]);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int containerWidth = MeasureSpec.getSize(widthMeasureSpec);

        childHeight = 0;
        // Labels and spinner are measured at their natural size; only the bar gets an exact spec.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        if (leftLabel.getVisibility() != GONE) {
            leftLabel.measure(unspecified, unspecified);
            rightLabel.measure(unspecified, unspecified);
        }

        spinner.measure(unspecified, unspecified);
        int reservedWidth = spinner.getMeasuredWidth();
        childHeight = Math.max(spinner.getMeasuredHeight(), rightLabel.getMeasuredHeight());

        reservedWidth += getResources().getDimensionPixelSize(R.dimen.item_space) * 2;

        // The bar gets what is left after both labels, twice the spinner plus two item_space gaps,
        // and one item_space_mini gap.
        int scrubberWidth = containerWidth - (leftLabel.getMeasuredWidth() + rightLabel.getMeasuredWidth() + reservedWidth * 2 + getResources().getDimensionPixelSize(R.dimen.item_space_mini));

        // The bar's height comes straight from its layout params and is applied exactly.
        int height = scrubber.getLayoutParams().height;
        childHeight = Math.max(childHeight, height);

        Drawable progressDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.scrub_graydot_single, null);
        // Example: a 20px dot and 5 pages cap the bar at 100px even when more width is free.
        int width = progressDrawable.getMinimumWidth() * pageCount;
        scrubberWidth = Math.min(width, scrubberWidth);

        scrubber.measure(
            MeasureSpec.makeMeasureSpec(scrubberWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );

        int containerHeight = maxChildHeight();
        setMeasuredDimension(containerWidth, containerHeight);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Example: pageCount 5 and progress 6000 → 4 × 0.6 = 2.4, rounded to page 2.
            double d = (pageCount - 1) * 1.0 / 10000.0 * progress;
            int position = (int) Math.round(d);

            // Without a listener the position field is not updated either.
            if (listener != null && position != this.position) {
                this.position = position;
                listener.onScrub(position);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            // Fires on each touch release, even when the page did not change.
            listener.onScrubFinished();
        }
    }

    public void setLeftLabelClick(OnClickListener listener) {
        leftLabel.setOnClickListener(listener);
    }

    public void setLoading(boolean loading) {
        PerfTracer.beginSection("SectionScrubber:setLoading");
        if (loading) {
            spinner.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the spinner's measured space so the other children do not move while
            // loading toggles.
            spinner.setVisibility(INVISIBLE);
        }
    }

    public void setNumberOfPages(int pages) {
        PerfTracer.beginSection("SectionScrubber:setNumberOfPages");
        // The bar's width depends on pageCount, so it is re-laid out and the current page is
        // re-mapped onto the new scale.
        if (pages != pageCount) {
            pageCount = pages;
            scrubber.requestLayout();
            setPosition(position);
        }
    }

    public void setPosition(int page) {
        PerfTracer.beginSection("SectionScrubber:setPosition");
        // Example: page 2 of 5 → 2 / 4 × 10000 = 5000 progress.
        float value = page;
        value /= pageCount - 1;
        value *= scrubber.getMax();
        scrubber.setProgress(Math.round(value));
        position = page;
    }

    public void setRightLabelClick(OnClickListener listener) {
        rightLabel.setOnClickListener(listener);
    }

    public void setScrubberListener(ScrubberListener listener) {
        this.listener = listener;
    }
}
