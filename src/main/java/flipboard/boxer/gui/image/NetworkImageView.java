package flipboard.boxer.gui.image;

import android.content.Context;
import android.util.AttributeSet;

/** An image view of the older screens that loads its picture from a URL through Volley's image loader. */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
