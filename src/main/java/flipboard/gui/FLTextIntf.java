package flipboard.gui;

/** A view that shows a line of text: the app's text views, whatever their base, as the pages set their text. */
public interface FLTextIntf {
    void setText(CharSequence text);

    void setTextColor(int color);

    void setVisibility(int visibility);
}
