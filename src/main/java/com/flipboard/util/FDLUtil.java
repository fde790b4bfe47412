package com.flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/** What the developer library tells its servers about the device, and the token broadcast it sends to its own receiver. */
public class FDLUtil {
    /** Beta builds use the beta ad server. */
    public static boolean isBeta = false;

    /** The action of the token broadcast that {@link FlipboardBroadcastReceiver} receives. */
    public static final String ACTION_TOKEN = "com.flipboard.fdl.action.TOKEN";

    public static String createDeviceId(Context context) {
        return UUID.randomUUID().toString();
    }

    public static String getDeviceType(boolean isTabletDevice) {
        return isTabletDevice ? "tablet" : "phone";
    }

    /** The screen in pixels, "width x height". */
    public static String getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getAppMode(boolean isCn) {
        return isCn ? "china" : "normal";
    }

    /** The device as the ad server knows it; requests with a signed-in user's token say so. */
    public static String getDevice(boolean authorized) {
        return authorized ? "android-user" : "android";
    }

    public static String getUserIdTypePrefix() {
        return "fdl";
    }

    public static String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tells this app's {@link FlipboardBroadcastReceiver} the current access token (null: signed out). */
    public static void sendTokenBroadcast(Context context, String accessToken, String serviceName) {
        Intent intent = new Intent(ACTION_TOKEN).setPackage(context.getPackageName());
        intent.putExtra("sstream.api.access.token", accessToken);
        intent.putExtra("service_name", serviceName != null ? serviceName : "flipboard");
        intent.putExtra("sstream.api.action.id", accessToken != null ? 1 : 0);
        context.sendBroadcast(intent);
    }

    /** The name of the app the library works for, as its requests and usage reports give it (the feed it shows). */
    private static String appName = "";

    public static void setAppName(String name) {
        appName = name;
    }

    public static String getAppName() {
        return appName;
    }

    /** The screen's diagonal in inches. */
    public static double getScreenInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }

    /** The origin the library's own screens report their ad requests and usage from. */
    public static String getOrigin() {
        return "eap_app";
    }

    /** The installed app that opens flipboard: links (the given flag also takes a beta build), or null. */
    public static String getFlipboardPackage(Context context, boolean allowBeta) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("flipboard://"));
        for (android.content.pm.ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            String name = info.activityInfo.packageName;
            if (allowBeta || !name.endsWith(".beta")) return name;
        }
        return null;
    }
}
