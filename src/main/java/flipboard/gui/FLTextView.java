/*
 * Text view that takes its typeface from the app's font registry and recolours its link spans on
 * demand. The font weight comes from the custom fontweight attribute or falls back to
 * android:textStyle. Spanned text that has any spans is auto-sized before it is set.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;

import ads.TextAutoSizer;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.util2.DisplayUtils;

import flipboard.core.R;
import flipboard.service.FlipboardManager;

public class FLTextView extends AppCompatTextView implements Trace, FLTextIntf {
    /**
     * Built without attributes, this constructor sets the regular font directly and skips
     * configurePaint.
     */
    public FLTextView(Context context) {
        super(context);
        setTypeface(FlipboardManager.getInstance2().getFontRegular());
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontWeight(attrs);
        if (!isInEditMode()) {
            DisplayUtils.configurePaint(getPaint());
        }
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontWeight(attrs);
        if (!isInEditMode()) {
            DisplayUtils.configurePaint(getPaint());
        }
    }

    /**
     * The fontweight attribute wins; otherwise textStyle "0x1" or "0x3" gives "bold" and anything
     * else "normal". The typed array is recycled before the fallback, since only the string is
     * needed. No typeface is set in edit mode.
     */
    private void applyFontWeight(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.FLTextView);
        String fontWeight = ta.getString(R.styleable.FLTextView_fontweight);
        ta.recycle();
        if (fontWeight == null) {
            String textStyleString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            if (textStyleString != null && (textStyleString.equals("0x1") || textStyleString.equals("0x3"))) {
                fontWeight = "bold";
            } else {
                fontWeight = "normal";
            }
        }
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstance2().getFontByName(fontWeight));
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Auto-sizing runs before super.setText and only for Spanned text that has at least one
        // span of any kind; plain strings are never auto-sized.
        if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), Object.class).length > 0) {
            TextAutoSizer.autoSize(this);
        }
        super.setText(text, type);
    }

    public void setTextSizeWithUnit(int unit, int size) {
        super.setTextSize(unit, size);
    }

    public void applyLinkColor(boolean useWhite) {
        TextAutoSizer.LinkSpan[] spans;
        // White is used when useWhite is set, the darker link blue otherwise.
        int color = ContextCompat.getColor(getContext(), useWhite ? R.color.white : R.color.text_link_darker_blue);
        CharSequence text = getText();
        // Only LinkSpan instances change colour, and a redraw is requested only if at least one
        // was found.
        if (text instanceof Spanned && (spans = ((Spanned) text).getSpans(0, ((Spanned) text).length(), TextAutoSizer.LinkSpan.class)).length != 0) {
            for (TextAutoSizer.LinkSpan span : spans) {
                span.setColor(color);
            }
            postInvalidate();
        }
    }

}
