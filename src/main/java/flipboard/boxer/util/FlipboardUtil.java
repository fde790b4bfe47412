package flipboard.boxer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.support.v4.content.ContextCompat;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;

/**
 * The Flipboard app's account screens, which the briefing opens for sign-in; their results come
 * back to {@code BoxerActivity.onActivityResult} (9327: pick an account, 9328: switch or create one).
 */
public class FlipboardUtil {
    public static final String FLIPBOARD_PACKAGE = "flipboard.app";

    public static void openAccountSelection(Activity activity) {
        activity.startActivityForResult(new Intent("flipboard.intent.action.SELECT_ACCOUNT").setPackage(FLIPBOARD_PACKAGE), 9327);
    }

    public static void openAccountSwitch(Activity activity) {
        activity.startActivityForResult(new Intent("flipboard.intent.action.SWITCH_ACCOUNT").setPackage(FLIPBOARD_PACKAGE), 9328);
    }

    /** The part of the bitmap that fills a width x height box when cropped around its centre. */
    public static Rect getCenterCropRect(Bitmap bitmap, int width, int height) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if ((long) bitmapWidth * height > (long) bitmapHeight * width) {
            int cropWidth = (int) ((long) bitmapHeight * width / height);
            int left = (bitmapWidth - cropWidth) / 2;
            return new Rect(left, 0, left + cropWidth, bitmapHeight);
        }
        int cropHeight = (int) ((long) bitmapWidth * height / width);
        int top = (bitmapHeight - cropHeight) / 2;
        return new Rect(0, top, bitmapWidth, top + cropHeight);
    }

    /** The bitmap scaled down (never up) so that it still covers a width x height box. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** The drawable resource drawn into a new width x height bitmap. */
    public static Bitmap drawableToBitmap(Context context, int drawableId, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Offers the text (an article's address) to the apps that share. */
    public static void shareText(Activity activity, String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_this_article_with)));
    }

    /** Flipping into a magazine is not offered in the China edition: the view is hidden there. */
    public static void applyFlavorVisibility(View view) {
        if (view != null) {
            view.setVisibility(BoxerApplication.isChinaConfig() ? View.GONE : View.VISIBLE);
        }
    }

    /** Opens the address (a flipboard:// link opens the Flipboard app) with the page's title. */
    public static void openUrl(Activity activity, String url, String title) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Intent.EXTRA_TITLE, title));
    }
}
