/*
 * Sets both the text and its line cap in one call, from the item and whether its picture shows.
 */
package flipboard.boxer.gui.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.boxer.model.Item;

/** An item's excerpt under its title: shorter beside a picture, hidden when the item has no text. */
public class ExcerptTextView extends TextView {
    private static final int LINES_WITH_IMAGE = 2;
    private static final int LINES_WITHOUT_IMAGE = 4;

    public ExcerptTextView(Context context) {
        super(context);
    }

    public ExcerptTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExcerptText(Item item, boolean imageShown) {
        String text = item.getText();
        // Text equal to the title would repeat it, so the view hides; setText(null) drops text
        // from an earlier bind.
        if (TextUtils.isEmpty(text) || TextUtils.equals(text, item.title)) {
            setText(null);
            setVisibility(View.GONE);
            return;
        }
        // Example: imageShown true gives 2 lines, false gives 4; it is set on every bind, so a
        // reused view keeps no old cap.
        setMaxLines(imageShown ? LINES_WITH_IMAGE : LINES_WITHOUT_IMAGE);
        setEllipsize(TextUtils.TruncateAt.END);
        setText(text);
        setVisibility(View.VISIBLE);
    }
}
