/*
 * Overrides bitmap delivery so each non-null picture starts fully transparent and animates to
 * opaque over 200 ms.
 */
package flipboard.boxer.gui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/** A network image view whose picture fades in when it arrives. */
public class FadingNetworkImageView extends NetworkImageView {
    private static final int FADE_MILLIS = 200;

    public FadingNetworkImageView(Context context) {
        super(context);
    }

    public FadingNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A null bitmap skips the fade and leaves the alpha as it was.
        if (bitmap != null) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_MILLIS);
        }
    }
}
