package flipboard.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One entry of a feed as the server sends it: an article ("post"), a status, a video, an image, a
 * link to a section, a group of items, an ad... The type decides which fields are filled.
 */
public class FeedItem implements ItemFromServer {
    public static final String TYPE_POST = "post";
    public static final String TYPE_STATUS = "status";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_SECTION = "section";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_SIDEBAR = "sidebar";
    public static final String TYPE_NATIVE_AD = "native-ad";
    public static final String TYPE_SECTION_COVER = "sectionCover";

    /** Told when an item's social activity (likes, comments, shares) changes. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    public String id;
    public String type;
    public String title;
    public String text;
    public String excerptText;
    public String plainText;
    public String description;
    public String subtitle;
    public String service;
    public String feedType;
    public String remoteid;
    public String sectionID;
    public String language;
    public String sourceURL;
    public String sourceDomain;
    public String videoUrl;
    /** The mime type of videoUrl, when the server gives it. */
    public String videoType;
    public String h264URL;
    /** A short clip of the video that plays inline in the feed (in place of [h264URL]), and the video's size in pixels. */
    public String videoClipURL;
    public int width;
    public int height;
    /** For a video ad item: what it plays and the metrics it reports. */
    public Ad.VideoInfo videoInfo;

    /** The first inline item that is a video the app plays itself (an H.264 file or clip), or null. */
    public FeedItem getInlineH264VideoItem() {
        if (inlineItems != null) {
            for (FeedItem inline : inlineItems) {
                if (inline.isVideo() && (inline.h264URL != null || inline.videoClipURL != null)) {
                    return inline;
                }
            }
        }
        return null;
    }

    /** The same, else the first inline video from YouTube. */
    public FeedItem getInlineH264OrYoutubeVideoItem() {
        FeedItem h264 = getInlineH264VideoItem();
        if (h264 == null && inlineItems != null) {
            for (FeedItem inline : inlineItems) {
                if (inline.isVideo() && "youtube.com".equals(inline.sourceDomain)) {
                    return inline;
                }
            }
        }
        return h264;
    }
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public Image authorImage;
    public String verifiedType;
    public String socialActivityId;
    public String sidebarType;
    public String contentQuality;
    public Note reason;
    public FeedItemRenderHints groupRenderHints;
    /** Seconds since the epoch. */
    public long dateCreated;
    /** Length of a video or audio item, in seconds. */
    public long duration;
    public int nsfw;
    public boolean paywall;
    /** A word shown before the title ("Opinion"), and how exclusive the story is ("high" for breaking news). */
    public String kicker;
    /** The item's AMP page, when it has one. */
    public String sourceAMPURL;
    public String exclusivityType;
    public boolean preselected;
    public boolean canShareLink;
    public boolean canShareUrl;
    public boolean canReply;
    /** The server allows saving the item's image to the device. */
    public boolean canSaveImage;
    public boolean canLike;
    public boolean isLiked;
    @SerializedName("private")
    public boolean _private;
    /** Hidden by its author or a moderator; shown collapsed. */
    public boolean hidden;
    public Image image;
    public Image posterImage;
    public List<FeedSectionLink> sectionLinks;
    /** The section to open for the item's details. */
    public FeedSectionLink detailSectionLink;
    /** The item is pinned to the top of its magazine. */
    public boolean pinned;
    /** The server asks for the author's picture to be left out of the item's attribution. */
    public boolean hideAvatar;
    /** The server asks for the date to be left out of the item's attribution. */
    public boolean hideTimelineDate;
    /** The group item this one was shown in; set while a feed is laid out. */
    public transient FeedItem parentGroup;
    /** The section a "section" item links to. */
    public FeedSection section;
    /** The item this one is about: the article a status shares, the ad's content. */
    public FeedItem refersTo;
    /** The items of a group, an album or a sidebar. */
    public List<FeedItem> items;
    public List<FeedItem> crossPosts;
    /** Items that refer to this one: replies to a comment, shares of a post. */
    public List<FeedItem> referredByItems;
    // A notification: its kind, the address it points to, the magazine or community group it is
    // about, whether it stands for several items, and the title and image of its content.
    public notification.NotificationType notificationType;
    public String actionURL;
    public FeedSectionLink magazineSectionLink;
    public FeedSectionLink communitySectionLink;
    public boolean grouped;
    public String contentTitle;
    public Image contentImage;

    public boolean hasReferredByItems() {
        return referredByItems != null && !referredByItems.isEmpty();
    }

    /** The address of the item's image (its smallest size); null without an image. */
    public String getImageUrl() {
        Image image = getAvailableImage();
        return image != null ? image.getSmallestAvailableUrl() : null;
    }
    public List<String> urls;
    /** The ad this item shows, for ad items. */
    public Ad flintAd;
    /** What the server adds for usage reports of the item (item_why: why it is in the feed, franchise_source, ...). */
    public java.util.Map<String, Object> additionalUsage;
    public AdMetricValues metricValues;
    public List<String> clickTrackingUrls;
    /** The item's social activity, once fetched; never null. */
    public transient CommentaryResult.Item<FeedItem> commentary = new CommentaryResult.Item<>();
    /** When the item's commentary (its counts and metrics) was last fetched; 0 before the first fetch. */
    public transient long commentaryFetchedAt;

    /** Whether the commentary is a minute old or more at [now] (or was never fetched), and is to be fetched again. */
    public boolean shouldFetchActivity(long now) {
        return now - commentaryFetchedAt >= 60_000;
    }
    private transient List<CommentaryChangedObserver> observers;

    @Override
    public String getId() {
        return id;
    }

    // What the feed-item provider hands on: the full text, the publisher, the audio and the items inside this one.
    public String audioURL;
    public List<FeedItem> inlineItems;

    public String getFullText() {
        return text;
    }

    public String getPublisher() {
        return authorDisplayName;
    }

    public String getAudioURL() {
        return audioURL;
    }

    public List<FeedItem> getInlineItems() {
        return inlineItems;
    }

    public String getNextPageKey() {
        return pageKey;
    }

    @Override
    public Note getReason() {
        return reason;
    }

    public FeedItemRenderHints getGroupRenderHints() {
        return groupRenderHints;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getService() {
        return service;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getUserid() {
        return userid;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    @Override
    public String getSocialActivityId() {
        return socialActivityId;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public long getDuration() {
        return duration;
    }

    public String getPlainText() {
        return plainText;
    }

    public boolean get_private() {
        return _private;
    }

    public FeedSection getSection() {
        return section;
    }

    /**
     * The section a flag of this item is filed against: the section the item was flipped into, when
     * the item names one; null means the section it is shown in.
     */
    public String getSectionIdToReportWhenFlagged() {
        return section != null ? section.remoteid : null;
    }

    public FeedItem getRefersTo() {
        return refersTo;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public List<FeedItem> getCrossPosts() {
        return crossPosts;
    }

    public List<String> getUrls() {
        return urls;
    }

    public FeedItem() {
    }

    /** A "section" item that opens the linked section. */
    public FeedItem(FeedSectionLink link) {
        type = TYPE_SECTION;
        id = link.remoteid;
        title = link.title;
        description = link.description;
        service = link.service;
        feedType = link.feedType;
        sourceURL = link.sourceURL;
        section = new FeedSection();
        section.remoteid = link.remoteid;
        section.title = link.title;
        section.description = link.description;
        section.feedType = link.feedType;
        section.service = link.service;
        section.image = link.image;
        sectionLinks = java.util.Collections.singletonList(link);
    }

    /** The price of a product item, as the server writes it ("$19.99"); null for other items. */
    public String price;

    public String getItemPrice() {
        return price;
    }

    public boolean getCanShareLink() {
        return canShareLink;
    }

    public String getContentQuality() {
        return contentQuality;
    }

    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    public AdMetricValues getAdMetricValues() {
        return metricValues;
    }

    public CommentaryResult.Item<FeedItem> getCommentary() {
        return commentary;
    }

    public void addObserver(CommentaryChangedObserver observer) {
        if (observers == null) observers = new CopyOnWriteArrayList<>();
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void removeObserver(CommentaryChangedObserver observer) {
        if (observers != null) observers.remove(observer);
    }

    /** Takes the fetched activity; with notify, the observers hear of it. */
    public void setNewCommentary(CommentaryResult.Item<FeedItem> newCommentary, boolean notify) {
        commentary = newCommentary;
        if (notify) notifyCommentaryChanged();
    }

    /** Records the user's like (or unlike) and counts it in the activity. */
    public void setLiked(boolean liked) {
        if (isLiked == liked) return;
        isLiked = liked;
        commentary.likeCount = Math.max(0, commentary.likeCount + (liked ? 1 : -1));
        notifyCommentaryChanged();
    }

    /** Counts a share by the user in the activity. */
    public void setShared() {
        commentary.shareCount++;
        notifyCommentaryChanged();
    }

    private void notifyCommentaryChanged() {
        if (observers == null) return;
        for (CommentaryChangedObserver observer : observers) {
            observer.onCommentaryChanged(this);
        }
    }

    public boolean isType(String itemType) {
        return itemType != null && itemType.equals(type);
    }

    public boolean isPost() {
        return isType(TYPE_POST);
    }

    /** An activity entry (someone liked, flipped or commented on something): [refersTo] is what it is about. */
    public boolean isActivityItem() {
        return isType("activity");
    }

    public boolean isStatus() {
        return isType(TYPE_STATUS);
    }

    public boolean isImage() {
        return isType(TYPE_IMAGE);
    }

    public boolean isVideo() {
        return isType(TYPE_VIDEO);
    }

    public boolean isAudio() {
        return isType(TYPE_AUDIO);
    }

    public boolean isAlbum() {
        return isType(TYPE_ALBUM);
    }

    public boolean isSection() {
        return isType(TYPE_SECTION);
    }

    public boolean isGroup() {
        return isType(TYPE_GROUP);
    }

    public boolean isSidebar() {
        return isType(TYPE_SIDEBAR);
    }

    public boolean isSectionCover() {
        return isType(TYPE_SECTION_COVER);
    }

    public FeedSectionLink getDetailSectionLink() {
        return detailSectionLink;
    }

    /** Lists of items tell two items apart by their ids; an item shows the same while its title and image stay. */
    public static final androidx.recyclerview.widget.DiffUtil.ItemCallback<FeedItem> diffUtilItemCallback =
            new androidx.recyclerview.widget.DiffUtil.ItemCallback<FeedItem>() {
                @Override
                public boolean areItemsTheSame(FeedItem oldItem, FeedItem newItem) {
                    return Objects.equals(oldItem.getId(), newItem.getId());
                }

                @Override
                public boolean areContentsTheSame(FeedItem oldItem, FeedItem newItem) {
                    return Objects.equals(oldItem.title, newItem.title) && Objects.equals(oldItem.getAvailableImage(), newItem.getAvailableImage());
                }
            };

    public void setParentGroup(FeedItem parentGroup) {
        this.parentGroup = parentGroup;
    }

    public FeedItem getParentGroup() {
        return parentGroup;
    }

    public boolean isNativeAd() {
        return isType(TYPE_NATIVE_AD);
    }

    public boolean isLikeable() {
        return canLike && socialActivityId != null;
    }

    public boolean hasReason() {
        return reason != null && reason.text != null && !reason.text.isEmpty();
    }

    /** The title with HTML tags and entities removed and whitespace trimmed. */
    public String getStrippedTitle() {
        return stripHtml(title);
    }

    /** The excerpt with HTML tags and entities removed and whitespace trimmed. */
    public String getStrippedExcerptText() {
        return stripHtml(excerptText);
    }

    public boolean hideTimelineDate() {
        return hideTimelineDate;
    }

    /** The item a group stands for is its first member; any other item stands for itself. */
    public FeedItem getPrimaryItem() {
        if (isGroup() && items != null && !items.isEmpty()) {
            return items.get(0);
        }
        return this;
    }

    /** Follows refersTo to the item that was shared in the first place. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        while (original.refersTo != null && original.refersTo != original) {
            original = original.refersTo;
        }
        return original;
    }

    /** The item's own image, else its poster frame, else the image of what it refers to. */
    public Image getAvailableImage() {
        if (image != null) return image;
        if (posterImage != null) return posterImage;
        return refersTo != null ? refersTo.getAvailableImage() : null;
    }

    /**
     * Up to {@code max} images of the item that may be cropped to fill a box: its own, then those
     * of its inline items (an album); none the server marks noCrop.
     */
    public List<Image> getCroppableImages(int max) {
        List<Image> images = new java.util.ArrayList<>();
        Image own = getAvailableImage();
        if (own != null && !own.noCrop()) images.add(own);
        if (inlineItems != null) {
            for (FeedItem inline : inlineItems) {
                Image image = inline.getAvailableImage();
                if (images.size() < max && image != null && !image.noCrop()) images.add(image);
            }
        }
        return images.size() > max ? images.subList(0, max) : images;
    }

    /** Who the item's image is credited to, if anyone. */
    public String getImageAttribution() {
        Image image = getAvailableImage();
        return image != null ? image.attribution : null;
    }

    /** The title of the topic the item is tagged with, if any. */
    public String getTopicName() {
        FeedSectionLink topic = getTopicSectionLink();
        return topic != null ? topic.title : null;
    }

    public FeedSectionLink getAuthorSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_AUTHOR);
    }

    public FeedSectionLink getTopicSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_TOPIC);
    }

    public FeedSectionLink getMagazineSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_MAGAZINE);
    }

    private FeedSectionLink findSectionLink(String linkType) {
        return FeedSectionLink.findByType(sectionLinks, linkType);
    }

    /** The item a status wraps (the one it refers to), or null when it wraps none. */
    public FeedItem getOriginalItem() {
        return refersTo;
    }

    /** Whether the item action bar shows who brought the item into the feed (a flip, with its caption). */
    public boolean hasItemActionBarAttribution() {
        return getFlipAttributionItem() != null;
    }

    /** The service the item's social actions go to: its own service, none for an item without one. */
    public String socialServiceName() {
        return service;
    }

    /** The flip that brought this item into the feed: the first item the server sent as referring to it, or null. */
    public FeedItem getFlipAttributionItem() {
        return referredByItems != null && !referredByItems.isEmpty() ? referredByItems.get(0) : null;
    }

    /** The user bookmarked the item on the service it comes from (Mastodon, Pixelfed). */
    public boolean bookmarked;

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    /** The item comes from a service other than Flipboard itself (a linked social account). */
    public boolean isFromThirdPartyService() {
        return service != null && !"flipboard".equals(service);
    }

    public boolean isFromMastodon() {
        return "mastodon".equals(service);
    }

    public boolean isFromPixelfed() {
        return "pixelfed".equals(service);
    }

    public boolean isFromBluesky() {
        return "bluesky".equals(service);
    }

    /** The item's source domain can be muted: it names one. */
    public boolean getCanMute() {
        return sourceDomain != null && !sourceDomain.isEmpty();
    }

    /** The topics the item is linked to (its section links of type topic), in the server's order. */
    public List<FeedSectionLink> getRelatedTopics() {
        List<FeedSectionLink> topics = new java.util.ArrayList<>();
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (FeedSectionLink.TYPE_TOPIC.equals(link.type)) topics.add(link);
            }
        }
        return topics;
    }

    static String stripHtml(String html) {
        if (html == null) return null;
        String text = html.replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
        return text.trim();
    }

    // Fields of the items of a feed stream (updateFeed): the meta items that carry the section, the
    // user and the end of a page.
    /** The item's position in its section's feed, set as the feed is read; group children share it. */
    public transient int positionInFeed;
    /** On a meta item: what the server asks ("relogin", "refresh", "resetUser"), with a message to show. */
    public String action;
    public String message;
    /** Marks the meta item that ends a section's page. */
    public boolean eos;
    /** On the end item: the key of the next page, the text to show when there are no items. */
    public String pageKey;
    public String noItemsText;
    public boolean neverLoadMore;
    /** -1 when the server sent no status; any other value ends the feed. */
    public int noItemStatus = -1;
    /** Ad targeting key-values the end item adds to those of the section's ad unit. */
    public Map<String, String> kvs;
    /** On a sidebar item: its group, and the counts it shows. */
    public String groupId;
    public List<Metric> metrics;
    /** On a meta item: an invitation to contribute to the section's magazine. */
    public Invite invite;
    /** On a "userMetadata" item: the user's info. */
    public UserInfo user;
    /**
     * The server's hash of the item; a refresh sends it back with the id, and an item that did not
     * change comes back abbreviated (id without type).
     */
    public int hashCode;

    public boolean isStoryBoard() {
        return isGroup() && groupRenderHints != null && "storyboard".equals(groupRenderHints.type);
    }

    /** A discovery module: a group of section tiles. */
    /** The video the item plays in the app's own player, when the server gave one. */
    public String getCustomizerVideoUrl() {
        return videoUrl;
    }

    /** The section link whose stories the user can opt out of (a franchise's source), when the server sent one. */
    public FeedSectionLink getOptOutSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_OPT_OUT);
    }

    /** An item with an AMP page. */
    public boolean isAMP() {
        return sourceAMPURL != null;
    }

    /** A storyboard brought by an advertiser: a storyboard section item that carries its ad. */
    public boolean isSponsoredStoryboard() {
        return isStoryboardSection() && flintAd != null;
    }

    /** A section item that opens a storyboard (a package of stories). */
    public boolean isStoryboardSection() {
        return isSection() && detailSectionLink != null && "storyboard".equals(detailSectionLink.feedType);
    }

    /** The link to more stories like this one, when the server sent one. */
    public FeedSectionLink getMoreStoriesSectionLink() {
        return findSectionLink("moreStories");
    }

    public boolean isRecommendedMagazines() {
        return "recommendedMagazines".equals(type);
    }

    public boolean isRecommendedTopics() {
        return "recommendedTopics".equals(type);
    }

    public boolean isDiscoMod() {
        return isGroup() && groupRenderHints != null && "discoMod".equals(groupRenderHints.type);
    }

    /** The item type of an MRAID (rich web) ad, whose script runs in a web view. */
    public static final String TYPE_MRAID_AD = "mraid";

    /** The Google native ad that fills this item, once loaded; null for other items. */
    public transient com.google.android.gms.ads.nativead.NativeAd dfpUnifiedNativeAd;

    /** The size in dp an MRAID ad is made for. */
    public static class Size {
        public int width;
        public int height;
    }

    /** For an MRAID ad: its size and the HTML (with scripts) it runs. */
    public Size size;
    public String script;

    /** The Google custom-format ad that fills this item, once loaded; null for other items. */
    public transient com.google.android.gms.ads.nativead.NativeCustomFormatAd dfpNativeCustomTemplateAd;

    public boolean isMraidAd() {
        return isType(TYPE_MRAID_AD);
    }

    /** An ad shown in a web view, whose view must be released when it leaves the feed. */
    public boolean isAdWithWebView() {
        return isMraidAd();
    }

    /** The server hides the flip's caption in the item's attribution. */
    public boolean hideCaptionInAttribution;

    /** The item was posted on a social service the user follows (not Flipboard itself) and has activity there. */
    public boolean hasSocialContext() {
        return isFromThirdPartyService() && socialActivityId != null;
    }

    public boolean isGoogleReaderItem() {
        return "googlereader".equals(service);
    }

    /** A status that shares another item: its text is the attribution of what it refers to. */
    public boolean isAttributionTweet() {
        return isStatus() && refersTo != null;
    }

    /** A status whose text is only a retweet ("RT @..."), with nothing of its own to show. */
    public boolean isRetweetText() {
        return isStatus() && plainText != null && plainText.startsWith("RT @");
    }

    /** The briefing's card that offers topics to follow through its section links. */
    public static final String TYPE_BRIEFING_TOPIC_CARD = "briefingTopicCard";

    public boolean isBriefingTopicCard() {
        return isType(TYPE_BRIEFING_TOPIC_CARD);
    }

    /** Ad placeholders filled by Google Ad Manager: a banner (MRAID) slot and a native slot. */
    public static final String TYPE_MRAID_ADX = "mraid-adx";
    public static final String TYPE_NATIVE_ADX = "native-adx";

    /** For an Ad Manager banner slot: the sizes it accepts; set to the served size once loaded. */
    public java.util.List<DfpAdSize> dfp_ad_sizes;
    /** For an Ad Manager slot: the ad unit to request. */
    public String dfp_unit_id;
    /** The ad fills the whole page. */
    public boolean fullBleed;
    /** The ad was served under brand safety rules. */
    public boolean brandSafety;

    public boolean isMraidAdx() {
        return isType(TYPE_MRAID_ADX);
    }

    public boolean isNativeAdx() {
        return isType(TYPE_NATIVE_ADX);
    }

    public boolean isMraidFullBleed() {
        return (isMraidAd() || isMraidAdx()) && fullBleed;
    }

    public boolean isBrandSafetyAd() {
        return brandSafety;
    }

    /** Whether an ad may be placed next to this item; the server sends false for items that must stand apart from ads. */
    public boolean adOK = true;

    /** On a story roundup: the similar stories shown beside the item (SectionView opens a roundup with its own source). */
    public List<FeedItem> similarItems;

    /** A caption the server gives the item, shown where it has no excerpt or subtitle. */
    public String caption;
    /** For an ad: the name of the advertiser. */
    public String advertiserName;
    /** For an ad: the words put before the advertiser's name in a franchise header ("Sponsored by"). */
    public String presentedBy;
    /** For a native ad: who sponsors it, shown as its attribution. */
    public String sponsor;
    /** For a sponsored storyboard: the page of its sponsor, and whether a tap opens it outside the app. */
    public String sponsorUrl;
    public boolean sponsoredUrlClickout;
    /** For a sponsored storyboard: its sponsor's logo, for a light and for a dark background. */
    public String sponsoredItemLogoImageUrlLightMode;
    public String sponsoredItemLogoImageUrlDarkMode;
    /** How the server wants the item itself drawn (a group's hints are [groupRenderHints]). */
    public FeedItemRenderHints itemRenderHints;
    /** The value the item's ad impression is reported with. */
    public String impressionValue;
    /** Where the server inserted the item (a pagebox) among the feed's items. */
    public int itemInsertIndex;
    /** On a storyboard page: the images and texts laid over it, each naming its page. */
    public List<OverlayCustomizations> overlayCustomizations;
    /** On a storyboard item shown as several pages (one picture panned across them): how many. */
    public int multiPageSpan;

    public boolean isMultiPage() {
        return multiPageSpan > 0;
    }
    /** How the server customizes a storyboard page: its [Customizer.customizations]. */
    public Customizer customizer;

    public static class Customizer {
        public Customizations customizations;
    }

    public static class Customizations {
        /** The storyboard shows no arrow hinting that more pages follow. */
        public boolean storyboardArrowHintDisabled;
    }

    /** The caption shown in place of the item's description: the server's [caption]. */
    public String getCaptionText() {
        return caption;
    }

    /** The brand that sponsors the item ([sponsor]), when one does. */
    public String getSponsoredBy() {
        return sponsor;
    }

    public boolean isSponsoredByBrand() {
        return sponsor != null && !sponsor.isEmpty();
    }
    /** For an ad: the text of its call-to-action button. */
    public String callToActionText;
    /** For an ad: the call-to-action text the ad server gives, taken before {@link #callToActionText}. */
    public String cta_text;
    /** For an ad: its text and background colors ("#rrggbb"). */
    public String textColor;
    public String backgroundColor;
    /** For an ad: the AdChoices icon and the page it opens. */
    public Image adChoicesImage;
    public String adChoicesClickUrl;
    /** For an ad: the URL of the advertiser's logo. */
    public String logoUrl;
    /** For an ad: the ad on its way to the feed that this item shows, once placed. */
    public transient flipboard.service.AdRuntime.AdHolder adHolder;
    /** For a VAST video ad: the VAST document it plays, once loaded. */
    public transient Vast vast;

    /** An item filled by a Google custom-format native ad. */
    public boolean isDfpCustomTemplateAd() {
        return dfpNativeCustomTemplateAd != null;
    }

    /** The media (image or video) of the Google native ad that fills this item, if any. */
    public com.google.android.gms.ads.MediaContent getDfpMediaContent() {
        if (dfpUnifiedNativeAd != null) {
            return dfpUnifiedNativeAd.getMediaContent();
        }
        return dfpNativeCustomTemplateAd != null ? dfpNativeCustomTemplateAd.getMediaContent() : null;
    }
}
