package flipboard.eap.objs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A flipmag ad as the ad server sends it: its images (assets, each with its tappable hot spots), buttons, video,
 * the value its impressions and clicks are reported with, and how many pages must pass before it is shown.
 * An ad of type "no-ad" says that nothing fills the slot; its impression is reported as skipped.
 */
public class Ad {
    public String ad_type;
    public String impression_value;
    public List<String> impression_tracking_urls = new ArrayList<>();
    public List<String> click_tracking_urls = new ArrayList<>();
    public int min_pages_before_shown;
    /** How long the ad may wait to be placed after it arrived, in ms; 0: no limit. */
    public long expires_in;
    public VideoInfo video_info;
    public List<Asset> assets = new ArrayList<>();
    private ButtonInfo buttonInfo;
    private long time;
    private int page;

    public void parseJson(JSONObject json) throws JSONException {
        ad_type = json.getString("ad_type");
        impression_value = json.optString("impression_value", null);
        impression_tracking_urls = strings(json.optJSONArray("impression_tracking_urls"));
        click_tracking_urls = strings(json.optJSONArray("click_tracking_urls"));
        min_pages_before_shown = json.optInt("min_pages_before_shown");
        expires_in = json.optLong("expires_in") * 1000;
        JSONObject video = json.optJSONObject("video_info");
        if (video != null) {
            video_info = new VideoInfo();
            video_info.url = video.optString("url", null);
            video_info.impressionValues = strings(video.optJSONArray("impression_values")).toArray(new String[0]);
        }
        JSONArray assetList = json.optJSONArray("assets");
        for (int i = 0; assetList != null && i < assetList.length(); i++) {
            JSONObject a = assetList.getJSONObject(i);
            Asset asset = new Asset();
            asset.url = a.getString("url");
            asset.width = a.getInt("width");
            asset.height = a.getInt("height");
            JSONArray spots = a.optJSONArray("hot_spots");
            if (spots != null) {
                asset.hotSpots = new ArrayList<>();
                for (int j = 0; j < spots.length(); j++) {
                    JSONObject s = spots.getJSONObject(j);
                    HotSpot hotSpot = new HotSpot();
                    hotSpot.x = s.getInt("x");
                    hotSpot.y = s.getInt("y");
                    hotSpot.width = s.getInt("width");
                    hotSpot.height = s.getInt("height");
                    hotSpot.clickUrl = s.optString("click_url", null);
                    hotSpot.clickData = s.optString("click_data", null);
                    hotSpot.clickTrackingUrls = s.optString("click_value", null);
                    asset.hotSpots.add(hotSpot);
                }
            }
            assets.add(asset);
        }
        JSONObject buttons = json.optJSONObject("button_info");
        if (buttons != null) {
            buttonInfo = new ButtonInfo();
            buttonInfo.hideBackground = buttons.optBoolean("hide_background");
            JSONArray list = buttons.optJSONArray("buttons");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject b = list.getJSONObject(i);
                Button button = new Button();
                button.text = b.optString("text", null);
                button.imageUrl = b.optString("image_url", null);
                button.clickUrl = b.optString("click_url", null);
                button.clickData = b.optString("click_data", null);
                button.clickTrackingUrls = b.optString("click_value", null);
                button.playsVideo = b.optBoolean("plays_video");
                button.color = b.optString("color", "#FFFFFF");
                buttonInfo.buttons.add(button);
            }
        }
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    /** The smallest asset that fills the display, else the largest one; null for an ad without images. */
    public Asset getBestAssetToDisplay(int displayHeight, int displayWidth) {
        Asset best = null;
        for (Asset asset : assets) {
            boolean fills = asset.width >= displayWidth && asset.height >= displayHeight;
            boolean bestFills = best != null && best.width >= displayWidth && best.height >= displayHeight;
            if (best == null || (fills && (!bestFills || asset.width * asset.height < best.width * best.height))
                    || (!fills && !bestFills && asset.width * asset.height > best.width * best.height)) {
                best = asset;
            }
        }
        return best;
    }

    public boolean isExpired(long now) {
        return expires_in > 0 && now - time > expires_in;
    }

    public ButtonInfo getButtonInfo() {
        return buttonInfo;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public static class Asset {
        public String url;
        public int width;
        public int height;
        public List<HotSpot> hotSpots;
        public Bitmap bitmap;

        /** The scale that fits the image into the display. */
        public float getScale(int displayWidth, int displayHeight) {
            return Math.min(displayWidth / (float) width, displayHeight / (float) height);
        }

        /** Where a hot spot lies on the display, the image being scaled and centred. */
        public RectF getHotSpotRect(HotSpot hotSpot, float scale, int displayWidth, int displayHeight) {
            float left = (displayWidth - width * scale) / 2 + hotSpot.x * scale;
            float top = (displayHeight - height * scale) / 2 + hotSpot.y * scale;
            return new RectF(left, top, left + hotSpot.width * scale, top + hotSpot.height * scale);
        }
    }

    /** A tappable part of an asset, in the asset's pixels; its click is reported with its value. */
    public static class HotSpot {
        public int x, y, width, height;
        public String clickUrl;
        public String clickData;
        public String clickTrackingUrls;
    }

    public static class ButtonInfo {
        public List<Button> buttons = new ArrayList<>();
        public boolean hideBackground;
    }

    public static class Button {
        public String text;
        public String imageUrl;
        public String clickUrl;
        public String clickData;
        public String clickTrackingUrls;
        public boolean playsVideo;
        String color;

        public int getColor() {
            return Color.parseColor(color);
        }
    }

    public static class VideoInfo {
        public String url;
        public String[] impressionValues;
    }

    /** A page where a "no-ad" stood, kept to report it as skipped when the reader passes it. */
    public static class NoAd {
        public final int page;
        public final String impressionValue;
        public final List<String> trackingUrls;

        public NoAd(int page, String impressionValue, List<String> trackingUrls) {
            this.page = page;
            this.impressionValue = impressionValue;
            this.trackingUrls = trackingUrls;
        }
    }
}
