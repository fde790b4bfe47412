/*
 * Decides whether a feed item has the content its type needs. validate tests type-specific
 * requirements in a fixed order, and the first matching failure decides. Most failures log a
 * warning and report a non-fatal with the item serialized as JSON. Native ads, activity items and
 * groups are checked by recursing into isValid on the item they refer to or on their sub-items.
 * The class also holds counters that reportUsageEvents turns into usage events and resets.
 */
package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.json.JsonHelper;

import app.util2.NumberUtil;

import ads.CrashReporter;

public class FeedItemValidator {
    public static final List<String> ITEM_TYPES = NumberUtil.listOf(new String[]{"post", "status", "image", "video", "album", "audio", "section", "sectionCover"});
    public static final List<String> PAGEBOX_TYPES = NumberUtil.listOf(new String[]{"pageboxList", "pageboxGrid", "pageboxAddService", "pageboxCreateAccount", "pageboxFindFriends", "pageboxCarousel", "pageboxCompleteProfile"});
    /**
     * Drained and zeroed by reportUsageEvents; each view counter pairs with the item counter below
     * it.
     */
    public static final AtomicInteger preloadedDataCount = new AtomicInteger();
    public static final AtomicLong preloadedItemCount = new AtomicLong();
    public static final AtomicInteger shareImageCount = new AtomicInteger();
    public static final AtomicLong shareImageItemCount = new AtomicLong();

    /**
     * Returns the referenced item, possibly null, for an activity item; any other item, including
     * null, comes back unchanged.
     */
    public static FeedItem unwrapActivityItem(FeedItem item) {
        if (item != null && item.isActivityItem()) {
            return item.getRefersTo();
        } else {
            return item;
        }
    }

    /**
     * Lets an empty status pass when it points at a different, valid original; findOriginal
     * returning the item itself counts as no original, which also ends the recursion.
     */
    private static boolean isValidOriginal(FeedItem item) {
        FeedItem original = item.findOriginal();
        return (original != item && isValid(original));
    }

    public static boolean isValid(FeedItem item) {
        return validate(item, true);
    }

    /**
     * Returns false for null. The flag gates only crash reporting, which isValid always enables;
     * warnings are logged either way, except in the group branch.
     */
    private static boolean validate(FeedItem item, boolean checkForNullSubItemsAndReportCrash) {
        boolean result = false;
        if (item == null) {
            // a missing item is invalid
        } else if (item.isStatus() && item.getPlainText() == null && (item.getUrls() == null || item.getUrls().isEmpty()) && !isValidOriginal(item)) {
            Logger.MAIN.warn("Got empty status update");
            if (checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("empty_status"), JsonHelper.toJson(item));
            }
        } else if (item.isPost() && (item.getStrippedTitle() == null || item.getStrippedTitle().isEmpty()) && (item.getStrippedExcerptText() == null || item.getStrippedExcerptText().isEmpty())) {
            Logger.MAIN.warn("Got invalid post item");
            if (checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("invalid_post_item"), JsonHelper.toJson(item));
            }
        } else if (item.isImage() && item.getAvailableImage() == null) {
            Logger.MAIN.warn("Got empty image");
            if (checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("empty_image"), JsonHelper.toJson(item));
            }
        } else if (item.isVideo() && item.getCustomizerVideoUrl() == null && item.getAvailableImage() == null) {
            Logger.MAIN.warn("Got invalid video");
            if (checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("invalid_video"), JsonHelper.toJson(item));
            }
        } else if (item.isSection() && item.getDetailSectionLink() == null) {
            Logger.MAIN.warn("Got invalid section link");
            if (checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("empty_section_link"), JsonHelper.toJson(item));
            }
        } else if (item.isNativeAd() && !isValid(item.getRefersTo())) {
            Logger.MAIN.warn("Got invalid native ad");
        } else if (item.isSectionCover() && !isValidSectionCover(item)) {
            if (checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("invalid_section_cover_item"), JsonHelper.toJson(item));
            }
            Logger.MAIN.warn("Got invalid section cover item");
        } else if (item.isActivityItem() && !isValid(item.getRefersTo())) {
            if (checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("invalid_activity_item"), JsonHelper.toJson(item));
            }
            Logger.MAIN.warn("Got invalid activity item");
        } else if (item.isAlbum() && (item.getItems() == null || item.getItems().isEmpty())) {
            if (checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("invalid_album_item"), JsonHelper.toJson(item));
            }
            Logger.MAIN.warn("Got invalid album item");
        } else if (item.isGroup()) {
            // A group needs at least one sub-item, and a nested group makes it invalid at once.
            // Because &= does not short-circuit, later sub-items are still validated after one
            // fails, so each invalid one is logged and reported too.
            boolean validSubItem = item.getItems() != null && !item.getItems().isEmpty();
            if (validSubItem) {
                for (FeedItem subItem : item.getItems()) {
                    if (subItem != null && subItem.isGroup()) {
                        Logger.MAIN.warn("Got group item within group item");
                        validSubItem = false;
                        break;
                    }
                    validSubItem &= isValid(subItem);
                }
            }
            if (!validSubItem && checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("invalid_franchise_item"), JsonHelper.toJson(item));
                Logger.MAIN.warn("Got invalid franchise item");
            }
            result = validSubItem;
        } else if (item.getItems() != null && item.getItems().contains(null)) {
            if (checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("null_child_item"), JsonHelper.toJson(item));
            }
            Logger.MAIN.warn("Got item with sub items containing null");
        } else if (item.isActivityItem() && item.getRefersTo() == null) {
            if (checkForNullSubItemsAndReportCrash) {
                CrashReporter.reportNonFatal(new IllegalArgumentException("activity_item_null_refersTo"), JsonHelper.toJson(item));
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Only reached for section covers, so the first step yields true and the result rests on the
     * section and its remoteid being non-null.
     */
    private static boolean isValidSectionCover(FeedItem item) {
        boolean result = false;
        result |= item.isSectionCover();
        result &= item.getSection() != null && item.getSection().remoteid != null;
        return result;
    }


    /**
     * The item count is reset only when an event is sent. Example: 3 uses covering 42 items
     * produce view_count 3 and number_items 42, and both counters go back to 0.
     */
    private static void reportAndReset(
            UsageEvent.EventAction action,
            AtomicInteger count,
            AtomicLong itemCount,
            String displayStyle) {
        int nItems = count.getAndSet(0);
        if (nItems > 0) {
            UsageEvent event = UsageEvent.create(action, UsageEvent.EventCategory.general);
            event.set(UsageEvent.CommonEventData.display_style, displayStyle);
            event.set(UsageEvent.CommonEventData.number_items, itemCount.getAndSet(0));
            event.set(UsageEvent.CommonEventData.view_count, nItems);
            event.submit();
        }
    }

    /**
     * Sends at most two events, one for preloaded data and one for share-image data, each only
     * when its counter is positive, with display style left null.
     */
    public static void reportUsageEvents() {
        reportAndReset(UsageEvent.EventAction.use_preloaded_data, preloadedDataCount, preloadedItemCount, null);
        reportAndReset(UsageEvent.EventAction.share_image_data, shareImageCount, shareImageItemCount, null);
    }
}
