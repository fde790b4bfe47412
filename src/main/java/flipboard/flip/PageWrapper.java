/*
 * PageWrapper wraps one page view and draws it as two halves folded about the centre line, for a
 * stack of flipping pages. The start half (top or left) turns by startAngle and the end half
 * (bottom or right) turns by endAngle, both in radians within [0, π]. Wrappers are chained through
 * nextPage: each end-angle change is pushed into the next wrapper's start angle, so one animated
 * turn moves two pages together. Drawing adds a flat shadow under each turned half and a gradient
 * shade on it, both scaled by how far the half has turned.
 */
package flipboard.flip;

import android.animation.ObjectAnimator;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import app.util2.NumberUtil;
import paging.PageOffsetListener;

public class PageWrapper extends FrameLayout implements PageOffsetListener {
    private static final int SHADE_GRADIENT_LENGTH = 100;
    private static final double MAX_SHADOW_ALPHA = 200;
    private static final double MAX_SHADE_ALPHA = 40;
    // This scalar increases the perspective distortion effect so that we get a deeper depth sense.
    private static final float PERSPECTIVE_SCALE = 11;
    private static final Property<PageWrapper, Float> END_ANGLE_PROPERTY = new Property<PageWrapper, Float>(Float.class, "endAngle") {
        @Override
        public Float get(PageWrapper object) {
            return object.endAngle;
        }

        @Override
        public void set(PageWrapper object, Float value) {
            object.setEndAngle(value);
        }
    };
    /**
     * The wrapped view is drawn once per visible half, each time under a different clip and
     * matrix.
     */
    public View page;
    /**
     * Receives this wrapper's end angle as its start angle on every setEndAngle call, so the two
     * stay equal.
     */
    PageWrapper nextPage;
    private final boolean drawStartingShadow;
    /**
     * The defaults of π for startAngle and 0 for endAngle mean no fold, so the page is drawn flat
     * and unclipped.
     */
    float startAngle = (float) Math.PI;
    float endAngle;
    boolean initialAngleSet;
    private boolean vertical = true;
    private boolean halvesStale = false;
    private boolean active = false;
    private final Rect startHalfRect = new Rect();
    private final Rect endHalfRect = new Rect();
    private final Camera camera = new Camera();
    private final Matrix matrix = new Matrix();
    private final Paint shadowPaint = new Paint();
    private final Paint startShadePaint = new Paint();
    private final Paint endShadePaint = new Paint();
    private ObjectAnimator angleAnimator;

    public PageWrapper(View page, boolean drawStartingShadow) {
        super(page.getContext());
        this.page = page;
        this.drawStartingShadow = drawStartingShadow;
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Only the target, property and interpolator are set here; callers fetch it through
        // angleAnimator() and supply the values and duration.
        angleAnimator = new ObjectAnimator();
        angleAnimator.setTarget(this);
        angleAnimator.setProperty(END_ANGLE_PROPERTY);
        angleAnimator.setInterpolator(new DecelerateInterpolator(1.6f));

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.BLACK);

        startShadePaint.setStyle(Paint.Style.FILL);
        endShadePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Builds the matrix that turns the page by angle radians about the view's centre, around the X
     * axis for a vertical fold and the Y axis (negated) for a horizontal one.
     */
    private void prepareMatrix(double angle) {
        camera.save();
        if (vertical) {
            camera.rotateX((float) Math.toDegrees(angle));
        } else {
            camera.rotateY(-(float) Math.toDegrees(angle));
        }
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preScale(1 / PERSPECTIVE_SCALE, 1 / PERSPECTIVE_SCALE);
        matrix.postScale(PERSPECTIVE_SCALE, PERSPECTIVE_SCALE);

        // The pre and post translations move the centre to the origin for the rotation and back
        // afterwards, so the fold line stays at the middle of the view.
        matrix.preTranslate(-getWidth() / 2, -getHeight() / 2);
        matrix.postTranslate(getWidth() / 2, getHeight() / 2);
    }

    private void setStartAngle(float startAngle) {
        if (this.startAngle != startAngle) {
            this.startAngle = startAngle;
            invalidate();
        }

        // Runs even when the angle is unchanged, so the layer type always matches the current fold
        // state.
        updateLayer();
    }

    /**
     * Keeps the page in a hardware layer only while it is partly folded and drawn as two
     * transformed halves; the layer is dropped when the page is flat or fully folded.
     */
    private void updateLayer() {
        boolean shouldLayer = hasFold() && !fullyFolded();
        if (shouldLayer && page.getLayerType() != LAYER_TYPE_HARDWARE) {
            page.setLayerType(LAYER_TYPE_HARDWARE, null);
        } else if (!shouldLayer && page.getLayerType() != LAYER_TYPE_NONE) {
            page.setLayerType(LAYER_TYPE_NONE, null);
        }
    }

    public ObjectAnimator angleAnimator() {
        return angleAnimator;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A flat page is drawn directly, and a fully folded one draws nothing.
        if (!hasFold()) {
            drawChild(canvas, page, getDrawingTime());
        } else if (!fullyFolded()) {
            // The start half is visible only while it is tilted less than upright. At startAngle
            // 3π/4 the darkness is 0.5, giving shadow alpha 0.25 × 200 = 50 and shade alpha 0.25 ×
            // 40 = 10.
            if (startAngle > (float) (Math.PI / 2)) {
                canvas.save();
                canvas.clipRect(startHalfRect);
                double startDarkness = ((startAngle - (float) (Math.PI / 2)) / (float) (Math.PI / 2));
                shadowPaint.setAlpha((int) (startDarkness * startDarkness * MAX_SHADOW_ALPHA));
                if (drawStartingShadow) {
                    // The shadow is drawn before the matrix is concatenated, so it stays flat in
                    // the clip area beneath the turning half.
                    canvas.drawRect(startHalfRect, shadowPaint);
                }
                prepareMatrix(startAngle - (float) Math.PI);
                canvas.concat(matrix);
                drawChild(canvas, page, getDrawingTime());
                double startShadeIntensity = 1.0f - ((startAngle - (float) (Math.PI / 2)) / (float) (Math.PI / 2));
                startShadePaint.setAlpha((int) (startShadeIntensity * startShadeIntensity * MAX_SHADE_ALPHA));
                // The shade is drawn after the concat, so it tilts with the page content.
                canvas.drawRect(startHalfRect, startShadePaint);
                canvas.restore();
            }
            // The end half mirrors this: at endAngle π/4 the darkness is 1 − 0.5 = 0.5, giving the
            // same alphas of 50 and 10.
            if (endAngle < (float) (Math.PI / 2)) {
                canvas.save();
                canvas.clipRect(endHalfRect);
                double endDarkness = 1.0f - (endAngle / (float) (Math.PI / 2));
                shadowPaint.setAlpha((int) (endDarkness * endDarkness * MAX_SHADOW_ALPHA));
                if (drawStartingShadow) {
                    canvas.drawRect(endHalfRect, shadowPaint);
                }
                prepareMatrix(endAngle);
                canvas.concat(matrix);
                drawChild(canvas, page, getDrawingTime());
                double endShadeIntensity = endAngle / (float) (Math.PI / 2);
                endShadePaint.setAlpha((int) (endShadeIntensity * endShadeIntensity * MAX_SHADE_ALPHA));
                canvas.drawRect(endHalfRect, endShadePaint);
                canvas.restore();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A fully folded page receives no touches and reports them as unhandled.
        return !fullyFolded() && super.dispatchTouchEvent(ev);
    }

    boolean fullyFolded() {
        // The page counts as fully folded when both halves sit at the same angle, using a small
        // tolerance for float error.
        return Math.abs(endAngle - startAngle) < 0.0001f;
    }

    public float getEndAngle() {
        return endAngle;
    }

    @Override
    public float getZ() {
        // While active, the wrapper reports a Z of 1 in place of its own value.
        return active ? 1 : super.getZ();
    }

    boolean hasFold() {
        return endAngle != 0 || startAngle < (float) Math.PI;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Rects and gradients are rebuilt only when the bounds or the orientation change. Each gradient fades from opaque
     * black at the fold to clear 100dp outward, so at density 2 it spans 200 px. The paint alpha
     * then scales it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // halvesStale forces a rebuild after an orientation change even when the bounds are
        // unchanged. With a height of 1001 the vertical split gives rows 0–500 and 500–1001.
        if (changed || halvesStale) {
            halvesStale = false;
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            float scale = getResources().getDisplayMetrics().density;
            if (vertical) {
                startHalfRect.set(0, 0, width, height / 2);
                endHalfRect.set(0, height / 2, width, height);
                startShadePaint.setShader(new LinearGradient(0, height / 2, 0, height / 2 - SHADE_GRADIENT_LENGTH * scale, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
                endShadePaint.setShader(new LinearGradient(0, height / 2, 0, height / 2 + SHADE_GRADIENT_LENGTH * scale, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
            } else {
                startHalfRect.set(0, 0, width / 2, height);
                endHalfRect.set(width / 2, 0, width, height);
                startShadePaint.setShader(new LinearGradient(width / 2, 0, width / 2 - SHADE_GRADIENT_LENGTH * scale, 0, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
                endShadePaint.setShader(new LinearGradient(width / 2, 0, width / 2 + SHADE_GRADIENT_LENGTH * scale, 0, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
            }
        }
    }

    @Override
    public boolean onPageOffsetChange(boolean active) {
        this.active = active;

        return active;
    }

    public void setEndAngle(float endAngle) {
        // The angle is clamped before comparing, and oldEndAngle is read before the field is
        // overwritten, so the crossing test below compares clamped values.
        endAngle = NumberUtil.clamp(endAngle, 0.0f, (float) Math.PI);
        float oldEndAngle = this.endAngle;

        if (this.endAngle != endAngle) {
            this.endAngle = endAngle;
            invalidate();
        }

        if (nextPage != null) {
            // Pushed even when unchanged, so the next page's start angle always mirrors this end
            // angle.
            nextPage.setStartAngle(endAngle);
        }

        updateLayer();

        // When the angle reaches or crosses π/2 in either direction (for example from 1.4 to 1.7),
        // the parent must recompute child drawing order. The parent is cast to FlipView, so the
        // wrapper must sit in a FlipView or have no parent.
        if ((endAngle <= (float) (Math.PI / 2) && oldEndAngle >= (float) (Math.PI / 2)) ||
                (endAngle >= (float) (Math.PI / 2) && oldEndAngle <= (float) (Math.PI / 2))) {
            FlipView flipView = (FlipView) getParent();
            if (flipView != null) {
                flipView.invalidateChildDrawingOrder();
            }
        }
    }

    public void setOrientation(FlipView.Orientation orientation) {
        boolean vertical = orientation == FlipView.Orientation.VERTICAL;
        if (this.vertical != vertical) {
            this.vertical = vertical;
            // Only the flag is set here; the rects and gradients are rebuilt in the next onLayout.
            halvesStale = true;
            requestLayout();
        }
    }
}
