/*
 * Search text field that shows a clear button at its right edge while it holds text, and empties
 * itself when that button is tapped. The clear and inverted flags come from XML attributes. A text
 * watcher calls updateClearIcon on every edit to show or hide the icon. The view registers itself
 * as its own touch listener to hit-test the icon, then passes each event on to any listener set
 * through setOnTouchListener. The pressed or normal icon is swapped into the right compound
 * drawable slot, keeping the other three drawables as they are.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import app.util2.DisplayUtils;

import flipboard.core.R;
import flipboard.service.FlipboardManager;

public class FLSearchEditText extends AppCompatEditText implements Trace, View.OnTouchListener {

    /**
     * Gap in pixels between the text and the icon; it is also added to the icon height to size the
     * vertical touch band in onTouch.
     */
    private final int iconPadding = DisplayUtils.dpToPx(11f, getContext());
    private boolean showClearButton;
    private boolean inverted;
    /**
     * Both icons load lazily on the first updateDrawables call and are then reused; onTouch
     * hit-tests only after clearIcon exists.
     */
    private Drawable clearIcon;
    private Drawable clearIconPressed;
    /**
     * Outside listener stored by the setOnTouchListener override; onTouch calls it for every
     * event.
     */
    private OnTouchListener touchListener;

    public FLSearchEditText(Context context) {
        this(context, null);
    }

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FLSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Puts the clear icon in the right drawable slot, using the pressed variant while a finger is
     * down. inverted picks the icon set on first load only. Both icons get the square bounds of
     * the normal icon's intrinsic height, so the pressed icon cannot change the layout.
     */
    private void updateDrawables(boolean touched) {
        if (clearIcon == null) {
            clearIcon = ResourcesCompat.getDrawable(getResources(), inverted ? R.drawable.input_clear : R.drawable.icon_clear, null);
            int size = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, size, size);

            clearIconPressed = ResourcesCompat.getDrawable(getResources(), inverted ? R.drawable.input_clear_down : R.drawable.icon_clear_down, null);
            clearIconPressed.setBounds(0, 0, size, size);
        }

        setCompoundDrawablePadding(iconPadding);
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], touched ? clearIconPressed : clearIcon, drawables[3]);
    }

    /**
     * Set-up order matters: attributes are read before the first updateClearIcon call, because
     * showClearButton stays false until readStyleAttributes sets it.
     */
    private void init(Context context, AttributeSet attrs) {
        DisplayUtils.configurePaint(getPaint());

        Resources r = getResources();
        if (attrs != null) {
            readStyleAttributes(context, attrs);
        }

        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }
        });

        // Goes to super because this class's setOnTouchListener only stores the listener and would
        // not install the view itself.
        super.setOnTouchListener(this);

        updateClearIcon();

        if (getImeActionId() == 0) {
            // if the imeAction isn't set through XML, give enter a search action label
            CharSequence text = r.getString(R.string.add_more_search_title);
            setImeActionLabel(text, EditorInfo.IME_ACTION_SEARCH);
        }
    }

    /**
     * The custom fontweight attribute wins; without it, android:textStyle "0x1" (bold) or "0x3"
     * (bold|italic) maps to "bold" and anything else to "normal". In the layout editor no typeface
     * is set.
     */
    private void readStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FLTextView);

        String fontWeight = ta.getString(R.styleable.FLTextView_fontweight);
        if (fontWeight == null) {
            if (attrs != null) {
                String textStyleString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (textStyleString != null && (textStyleString.equals("0x1") || textStyleString.equals("0x3"))) {
                    fontWeight = "bold";
                } else {
                    fontWeight = "normal";
                }
            } else {
                fontWeight = "normal";
            }
        }
        if (!isInEditMode()) {
            FlipboardManager flipboardManager = FlipboardManager.getInstance2();
            setTypeface(flipboardManager.getFontByName(fontWeight));
        }
        ta.recycle();

        // A second typed array reads the clear-button flags; both default to false.
        ta = context.obtainStyledAttributes(attrs, R.styleable.FLEditText);
        inverted = ta.getBoolean(R.styleable.FLEditText_inverted, false);
        showClearButton = ta.getBoolean(R.styleable.FLEditText_showClearButton, false);
        ta.recycle();
    }

    /**
     * Removes only the right drawable; the left, top and bottom drawables stay.
     */
    private void hideClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
    }

    /**
     * Does nothing unless showClearButton is set, so views built without attributes never show the
     * icon. Non-empty text shows the normal icon and empty text removes it.
     */
    void updateClearIcon() {
        if (!showClearButton) {
            return;
        }

        String s = getText().toString();
        if (!s.equals("")) {
            updateDrawables(false);
        } else {
            hideClearIcon();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Drawable[] drawables = getCompoundDrawables();
        boolean consumed = false;

        // Hit-test: x must lie right of the icon's left edge inside the right padding, and y
        // inside a band of icon height plus iconPadding centred on the view. For example, with
        // height 96, icon 36 and padding 22 the band is 19 < y < 77.
        if (drawables[2] != null && clearIcon != null && event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth() && event.getY() > (getHeight() - clearIcon.getIntrinsicHeight() - iconPadding) / 2 && event.getY() < (getHeight() + clearIcon.getIntrinsicHeight() + iconPadding) / 2) {
            // Press shows the pressed icon. Any other action inside the area clears the text, and
            // the watcher then hides the icon.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updateDrawables(true);
            } else {
                setText("");
            }
        }

        if (touchListener != null) {
            if (touchListener.onTouch(v, event)) {
                consumed = true;
            }
        }

        // Only the outside listener can consume the event; otherwise false is returned and the
        // normal EditText touch handling still runs.
        return consumed;
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        touchListener = onTouchListener;
    }

    public void setKeyBoardCloseListener(KeyBoardCloseListener keyBoardCloseListener) {
    }

    public interface KeyBoardCloseListener {
    }
}
