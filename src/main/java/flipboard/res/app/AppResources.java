package flipboard.res.app;

import flipboard.boxer.app.R;

/** The attribute sets the app's custom views read from their layouts. */
public class AppResources {

    public static class StyleableAttrs {
        /** textSize, textColor, text, uppercase. */
        public static final int[] VerticalLabelView = R.styleable.VerticalLabelView;
        /** maxHeight, maxWidth, aspectRatio. */
        public static final int[] FixedAspectRatioFrameLayout = R.styleable.BoxerFixedAspectRatioFrameLayout;
    }
}
