package flipboard.boxer.gui.image;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import flipboard.boxer.model.Image;
import flipboard.boxer.network.VolleyManager;

/**
 * An item's picture in the older screens: the rendition that best fits the view, loaded through Volley. Its picture
 * moves with the scroll (the parallax progress: 0 at the top of its range, 1 at the bottom).
 */
public class BoxerImageView extends NetworkImageView {
    /** How far the picture moves over the whole scroll, as a share of the view's height. */
    private static final float PARALLAX_RANGE = 0.1f;
    private Image image;
    private float parallaxProgress = 0.5f;

    public BoxerImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public BoxerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** Shows the image; large: from the loader of large pictures (else the small one's). */
    public void setImage(Image image, boolean large) {
        this.image = image;
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : width / 2;
        VolleyManager volley = VolleyManager.getInstance();
        setImageUrl(image.bestUrlForSize(width, height), large ? volley.largeImageLoader : volley.smallImageLoader);
    }

    public Image getImage() {
        return image;
    }

    public void setParallaxProgress(float progress) {
        if (progress != parallaxProgress) {
            parallaxProgress = progress;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The picture is drawn slightly larger than the view and shifted with the progress, so no edge shows.
        float scale = 1 + PARALLAX_RANGE;
        canvas.save();
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        canvas.translate(0, (parallaxProgress - 0.5f) * PARALLAX_RANGE * getHeight());
        super.onDraw(canvas);
        canvas.restore();
    }
}
