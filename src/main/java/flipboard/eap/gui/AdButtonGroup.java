/*
 * Lays out a horizontal row of ad buttons, centered over an optional full-size gradient background
 * view, and draws a rounded outline in each button's color beneath each button. setButtons
 * rebuilds the row from an ad's button list: it inflates one view per button, keeps the views and
 * their colors in two parallel lists, and decides whether the background shows. onMeasure gives
 * every button the same size, the largest any button asked for, and onLayout centers the row.
 * dispatchDraw paints the outlines before the children, so the buttons sit on top. A button click
 * reports tracking URLs, then plays the video set by setVideoInfo or opens the button's link.
 */
package flipboard.eap.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.flipboard.data.FDLVolley;

import flipboard.eap.R;
import flipboard.eap.client.FlipAdsHelper;
import flipboard.eap.objs.Ad;
import flipboard.eap.util.EapUtil;

import java.util.ArrayList;
import java.util.List;

public class AdButtonGroup extends ViewGroup {

    /**
     * Button views in display order; buttonColors holds the outline color at the same index, so
     * setButtons changes both lists together.
     */
    private final List<View> buttonViews = new ArrayList<>(2);
    private final List<Integer> buttonColors = new ArrayList<>(2);

    /**
     * Shared by every outline; dispatchDraw only changes its color and alpha per button.
     */
    private final Paint strokePaint = new Paint();
    /**
     * Scratch rectangle refilled for each button in dispatchDraw, so drawing allocates no
     * rectangles.
     */
    private final RectF bounds = new RectF();
    private final int gapWidth;
    private final int cornerRadius;
    private final View backgroundView;
    private Bitmap pendingBitmap = null;
    /**
     * Hold the image and text views of the button created most recently; createButtonView
     * reassigns them for each button.
     */
    ImageView imageView = null;
    TextView textView = null;

    /**
     * Read when a button is clicked, not when it is created, so a call to setVideoInfo after
     * setButtons still takes effect.
     */
    Ad.VideoInfo videoInfo;

    public AdButtonGroup(Context context) {
        this(context, null);
    }

    public AdButtonGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads stroke width, corner radius and gap from dimension resources, then adds the background
     * view as the first child, so buttons added later draw above it.
     */
    public AdButtonGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.ad_buttons_outline_stroke_width));

        cornerRadius = getResources().getDimensionPixelSize(R.dimen.ad_buttons_corner_radius);
        gapWidth = getResources().getDimensionPixelSize(R.dimen.ad_buttons_gap_width);

        backgroundView = new View(context);
        backgroundView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundView.setBackgroundResource(R.drawable.gradient_ad_buttons);
        addView(backgroundView);
    }

    public void setVideoInfo(Ad.VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are taken from the specs whatever their mode, so the group fills whatever size its
        // parent offers.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        //measure self
        setMeasuredDimension(measuredWidth, measuredHeight);

        //measure background view if necessary
        if (backgroundView.getVisibility() != View.GONE)
            backgroundView.measure(
                    MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        //measure buttons if any
        int buttonCount = buttonViews.size();
        if (buttonCount > 0) {
            // Each button gets an equal share of the padded width minus the gaps: width 1000,
            // padding 20 per side, two buttons, gap 10 gives (1000 - 40 - 10) / 2 = 475 pixels
            // each.
            int totalGapWidth = (buttonCount - 1) * gapWidth;
            int availableWidth = measuredWidth - getPaddingLeft() - getPaddingRight() - totalGapWidth;
            int availableButtonWidth = availableWidth / buttonCount;
            int widthSpec = MeasureSpec.makeMeasureSpec(availableButtonWidth, MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);

            // The first pass lets each button pick its own size within its share; the second
            // forces every button to the largest width and height seen, e.g. natural widths 300
            // and 420 both become 420.
            int maxButtonWidth = 0;
            int maxButtonHeight = 0;
            for (View button : buttonViews) {
                button.measure(widthSpec, heightSpec);
                maxButtonWidth = Math.max(maxButtonWidth, button.getMeasuredWidth());
                maxButtonHeight = Math.max(maxButtonHeight, button.getMeasuredHeight());
            }

            widthSpec = MeasureSpec.makeMeasureSpec(maxButtonWidth, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(maxButtonHeight, MeasureSpec.EXACTLY);
            for (View button : buttonViews) {
                button.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //layout background view if any
        if (backgroundView.getVisibility() != View.GONE)
            backgroundView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

        //layout buttons if any
        int buttonCount = buttonViews.size();
        if (buttonCount > 0) {
            // The row is centered horizontally as a block: padded width 960, one gap of 10 and
            // natural widths totalling 840 put the first button at (960 - 10 - 840) / 2 + 20 = 75.
            int availableHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

            int totalGapWidth = (buttonCount - 1) * gapWidth;
            int totalNaturalWidth = 0;
            for (View button : buttonViews)
                totalNaturalWidth += button.getMeasuredWidth();

            int currentX = (availableWidth - totalGapWidth - totalNaturalWidth) / 2 + getPaddingLeft();

            for (View button : buttonViews) {
                int buttonHeight = button.getMeasuredHeight();
                // Each button is centered vertically on its own within the padded height.
                int currentY = (availableHeight - buttonHeight) / 2 + getPaddingTop();
                int buttonWidth = button.getMeasuredWidth();
                button.layout(currentX, currentY, currentX + buttonWidth, currentY + buttonHeight);
                currentX += buttonWidth + gapWidth;
            }
        }

        //set pending bitmap
        if (pendingBitmap != null)
            imageView.setImageBitmap(pendingBitmap);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Outlines are drawn before super.dispatchDraw, so the children, including each button's
        // pressed fill, paint over them; a pressed button gets a fully opaque outline, others
        // half-transparent alpha 128, which replaces the alpha in the button's color.
        int buttonCount = buttonViews.size();
        for (int i = 0; i < buttonCount; i++) {
            View button = buttonViews.get(i);
            strokePaint.setColor(buttonColors.get(i));
            strokePaint.setAlpha(button.isPressed() ? 255 : 128);
            bounds.set(button.getLeft(), button.getTop(), button.getRight(), button.getBottom());
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, strokePaint);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Removes the old button views but keeps the background view; a null buttonInfo or button list
     * leaves no buttons and hides the background, otherwise the background follows
     * buttonInfo.hideBackground.
     */
    public synchronized void setButtons(Ad.ButtonInfo buttonInfo, List<String> clickTrackingUrls) {
        for (View view : buttonViews)
            removeView(view);
        buttonViews.clear();
        buttonColors.clear();

        boolean hideBackground = true;
        if (buttonInfo != null && buttonInfo.buttons != null) {
            for (Ad.Button button : buttonInfo.buttons) {
                View view = createButtonView(button, clickTrackingUrls);
                buttonViews.add(view);
                buttonColors.add(button.getColor());
                addView(view);
            }
            hideBackground = buttonInfo.hideBackground;
        }
        backgroundView.setVisibility(hideBackground ? View.GONE : View.VISIBLE);
    }

    /**
     * Inflates the ad_button layout, loads the button image asynchronously, colors the text and
     * pressed state from the button's color, and wires the click.
     */
    private View createButtonView(final Ad.Button button, final List<String> clickTrackingUrls) {
        View buttonView = LayoutInflater.from(getContext()).inflate(R.layout.ad_button, null);
        imageView = (ImageView) buttonView.findViewById(R.id.image);
        textView = (TextView) buttonView.findViewById(R.id.text);

        if (button.imageUrl != null) {
            // the loaded image belongs to this button's own image view
            final ImageView buttonImage = imageView;
            // Max width and height 0 mean no downscaling; with no error listener, a failed load
            // leaves the image view empty.
            ImageRequest imageRequest = new ImageRequest(button.imageUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap b) {
                            buttonImage.setImageBitmap(b);
                        }
                    }, 0, 0, null, null);
            FDLVolley.getRequestQueue().add(imageRequest);
        } else {
            // Without an image URL only the text shows.
            imageView.setVisibility(GONE);
        }
        int color = button.getColor();
        // The text always uses the button's color fully opaque, whatever alpha the color carries.
        textView.setTextColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
        textView.setText(button.text);
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the button's own tracking URLs together with the ad-wide list passed to
                // setButtons; the video plays only when the button is marked to play video and a
                // video URL is set, any other case opens the button's link.
                FlipAdsHelper.getInstance().reportTrackingUrls(button.clickTrackingUrls, clickTrackingUrls);
                if (button.playsVideo && videoInfo != null && videoInfo.url != null) {
                    EapUtil.startVideoAd(getContext(), videoInfo);
                } else {
                    EapUtil.openLink(getContext(), button.clickUrl, button.clickData);
                }
            }
        });
        // Only the pressed state has a drawable, so an unpressed button has no background; the
        // pressed fill is the button color at alpha 50, with corners matching the outline radius.
        StateListDrawable backgroundSelector = new StateListDrawable();
        ShapeDrawable pressedDrawable = new ShapeDrawable(new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
        pressedDrawable.getPaint().setColor(Color.argb(50, Color.red(color), Color.green(color), Color.blue(color)));
        pressedDrawable.getPaint().setStyle(Paint.Style.FILL);
        backgroundSelector.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        buttonView.setBackgroundDrawable(backgroundSelector);
        return buttonView;
    }
}
