/*
 * Draws one line of text turned a quarter turn clockwise so it reads from top to bottom. Text,
 * color, size and an uppercase flag come from XML attributes; updateBounds measures the rendered
 * text into textBounds, which onMeasure uses with width and height swapped and onDraw uses to
 * place the baseline after rotating the canvas. The text and color setters re-run updateBounds,
 * which invalidates and asks for a new layout.
 */
package flipboard.boxer.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import flipboard.boxer.app.R;
import flipboard.res.app.AppResources;
import flipboard.service.FlipboardManager;

/**
 * A view that shows a label in vertical writing direction from top to bottom.
 */
public class VerticalLabelView extends View {

    private TextPaint textPaint;
    private String text;
    private boolean uppercase;
    private int color;
    private float textSize;
    /**
     * Bounds of the rendered text around its baseline origin, widened to the font's full top and
     * bottom; both measuring and drawing read it.
     */
    private Rect textBounds = new Rect();

    public VerticalLabelView(Context context) {
        super(context);
        // Null attributes give the defaults: empty text, white, size 0 and no uppercase.
        readAttributes(null, 0);
    }

    public VerticalLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public VerticalLabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        Resources.Theme theme = getContext().getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.VerticalLabelView, defStyle, 0);
        try {
            text = a.getString(R.styleable.VerticalLabelView_android_text);
            if (text == null) {
                text = "";
            }
            color = a.getColor(R.styleable.VerticalLabelView_android_textColor, Color.WHITE);
            textSize = a.getDimension(R.styleable.VerticalLabelView_android_textSize, 0f);
            uppercase = a.getBoolean(R.styleable.VerticalLabelView_verticalLabelUppercase, false);
        } finally {
            a.recycle();
        }

        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(FlipboardManager.getInstance().getFontRegular());
        updateBounds();
    }

    private void updateBounds() {
        textPaint.setTextSize(textSize);
        textPaint.setColor(color);
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();

        String renderText = getTextForRender();
        textPaint.getTextBounds(renderText, 0, renderText.length(), textBounds);
        // Taking the font metrics as well as the glyphs makes the measured thickness cover the
        // font's full extent, not only the glyphs present.
        textBounds.bottom = Math.max(textBounds.bottom, metrics.bottom);
        textBounds.top = Math.min(textBounds.top, metrics.top);

        invalidate();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Invert width and height
        setMeasuredDimension(
                (int) Math.ceil(textBounds.height()),
                (int) Math.ceil(textBounds.width()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // rotate(90) makes canvas x point down the view and canvas y point left, so a baseline at
        // y = -bottom puts the glyphs between the left edge and textBounds.height() to its right,
        // and x = -left starts them at the top edge.
        canvas.rotate(90);
        canvas.drawText(getTextForRender(), -textBounds.left, -textBounds.bottom, textPaint);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        updateBounds();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        updateBounds();
    }

    public float getTextSize() {
        return textSize;
    }

    private String getTextForRender() {
        return uppercase ? text.toUpperCase() : text;
    }
}
