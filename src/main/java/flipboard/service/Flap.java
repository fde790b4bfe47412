/*
 * Wraps the server's HTTP API as single-use request objects, each of which builds a query-string
 * URL, runs a blocking OkHttp call and hands the parsed JSON reply to a callback supplied by the
 * caller. Callers either use one of the Flap helper methods or fill in a request's fields and call
 * send or enqueue. enqueue schedules the request's own call method on an Rx io thread, so every
 * field must be set before it is called, and callbacks run on that io thread. Apart from
 * UrlRequest, which is given a finished URL, request URLs come from buildRequestUrl. It joins the
 * base URL (read from shared preferences and refreshed by a listener), the path, the user id and
 * fixed device and locale parameters, then appends the request's own pairs through appendParams.
 * Endpoints that answer with a success/errormessage map mostly share executeRequest, login
 * endpoints share UserInfoRequest, and RetryingRequest retries server errors after a growing
 * delay.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import ads.UserAgentKt;
import app.di.LocaleOverride;
import app.experiments.ExperimentsManager;
import flipboard.io.NetworkManager;
import app.json.CloseableIterator;
import app.json.JsonHelper;
import flipboard.model.AdMetricValues;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.model.SearchResultStream;
import flipboard.model.SectionListResult;
import flipboard.model.UserInfo;
import com.flipboard.util.Format;
import flipboard.toolbox.JavaUtil;
import flipboard.toolbox.HttpUtil;
import com.flipboard.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.functions.Action1;

public class Flap {
    /**
     * Shared logger; every request class writes its URL or action through it before calling the
     * network.
     */
    public static final Log log = Log.getLog("flap");
    /**
     * Fixed at construction: "briefingplus" when FlipboardManager.isBoxerApp() is true, otherwise
     * "flipboard"; buildRequestUrl works out the same choice again for its app parameter instead
     * of reading this field.
     */
    public final String clientName;
    final Context context;
    /**
     * Root that buildRequestUrl puts before every path. It is not final because the preference
     * listener registered in the constructor overwrites it whenever server_baseurl changes.
     */
    String baseUrl;
    /**
     * Captured once when Flap is built and used for the udid, the tuuid and the current user in
     * loginWithToken.
     */
    private final FlipboardManager flipboardManager = FlipboardManager.getInstance();

    /**
     * Typed form of ResultCallback so CommentaryRequest can hand over a parsed CommentaryResult
     * instead of a raw map.
     */
    public interface CommentaryCallback extends ResultCallback<CommentaryResult> {
    }

    public static class ServiceDownForMaintenanceException extends IOException {
        ServiceDownForMaintenanceException() {
            super("flap service down");
        }
    }

    /**
     * Each request calls at most one of these methods, and it does so from inside performRequest,
     * so the call arrives on the Rx io thread rather than on the thread that enqueued the request.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(String message);
    }

    /**
     * Unlike ResultCallback, errors arrive as a Throwable; SearchRequest wraps HTTP and parse
     * failures in an IOException before passing them on.
     */
    public interface SearchCallback {
        void onCategoryResults(String query, List<SearchResultCategory> categories);

        void onError(Throwable error);
    }

    /**
     * Picks the categories parameter and the parse mode in SearchRequest: MEDIUM sends
     * categories=medium and reads a stream of items, MEDIUM2 and MORE send categories=medium2 with
     * nostream=true and read one SearchResultStream, and MORE also sends see_more.
     */
    public enum SearchType {
        MEDIUM,
        MEDIUM2,
        MORE
    }

    public interface SectionListCallback extends ResultCallback<SectionListResult> {
    }

    /**
     * Edits several magazine properties in a single call to /v1/curator/editMagazine by sending
     * parallel key and value lists, and reports the reply map through executeRequest.
     */
    final class EditMagazineRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;
        private String magazineId;
        private MagazineVisibility visibility;
        private String title;
        private String description;
        private String category;
        private boolean canInvite;

        EditMagazineRequest(SocialService user) {
            super(user);
        }

        /**
         * Stores every argument before enqueue, because performRequest reads these fields later on
         * an io thread; a field set after enqueue could be missed.
         */
        public final EditMagazineRequest send(String magazineId, MagazineVisibility visibility, String title, String description, String category, boolean canInvite, ResultCallback<Map<String, Object>> callback) {
            Flap.log.info("Editing magazine %s, title: %s, description: %s, visibility: %s, category %s", magazineId, title, description, visibility, category);
            this.magazineId = magazineId;
            this.visibility = visibility;
            this.title = title;
            this.description = description;
            this.callback = callback;
            this.category = category;
            this.canInvite = canInvite;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            // The key and value lists line up by position, so each optional key shares its Boolean
            // guard with its value, and the two are dropped or kept together. For example, with
            // description null, canInvite false and category "news", the query gains
            // key=magazineVisibility&key=title&key=magazineContributorsCanInviteOthers&key=magazineCategory
            // followed by value=<visibility>&value=<title>&value=false&value=news.
            String url = Flap.this.buildRequestUrl("/v1/curator/editMagazine", this.user, "target", this.magazineId, "key", "magazineVisibility", "key", "title", Boolean.valueOf(this.description != null), "key", "description", "key", "magazineContributorsCanInviteOthers", Boolean.valueOf(this.category != null), "key", "magazineCategory", "value", this.visibility, "value", this.title, Boolean.valueOf(this.description != null), "value", this.description, "value", Boolean.valueOf(this.canInvite), Boolean.valueOf(this.category != null), "value", this.category);
            Flap.log.info("flap.editMagazine: url=%s", url);
            // executeRequest blocks this io thread until the reply is parsed. It then calls
            // onSuccess with the map, or onError with errormessage or a transport message.
            Flap.executeRequest(this.callback, url);
        }
    }

    /**
     * Each constant carries the path that FollowListRequest hands to buildRequestUrl, so adding an
     * endpoint only needs a new constant.
     */
    public enum FollowListType {
        SUGGESTED_FOLLOWERS("/v1/social/suggestedFollows"),
        SUGGESTED_FOLLOWERS_FROM_EMAIL("/v1/social/suggestedFollowsFromEmail");

        public String endpoint;

        FollowListType(String endpoint) {
            this.endpoint = endpoint;
        }
    }

    /**
     * Has no send method: the caller sets the public fields and then calls enqueue itself, and
     * performRequest reads them later on an io thread.
     */
    public final class FollowListRequest extends FlapRequest {
        public FollowListType type;
        public List<String> emails;
        public String serviceUserId;
        public String pageKey;
        public boolean showStaffPicks;
        public ResultCallback<Map<String, Object>> callback;
        /**
         * Sent as the service parameter unless the caller replaces it; a null here would drop the
         * parameter entirely.
         */
        public String service = "flipboard";

        public FollowListRequest(SocialService user) {
            super(user);
        }

        @Override
        protected final void performRequest() {
            // hashedEmails stays null when no emails were given, so appendParams leaves the email
            // parameter out instead of sending an empty list.
            List hashedEmails = null;
            if (this.emails != null) {
                hashedEmails = new ArrayList<>();
                for (String email : this.emails) {
                    hashedEmails.add(JavaUtil.sha1(email.toLowerCase() + "friend"));
                }
            }
            // The list of hashes repeats the email key once per entry. A null pageKey or
            // serviceUserId is skipped, and showStaffPicks is always sent, as true or false.
            String url = Flap.this.buildRequestUrl(this.type.endpoint, this.user, "pageKey", this.pageKey, "service", this.service, "serviceUserid", this.serviceUserId, "email", hashedEmails, "showStaffPicks", Boolean.valueOf(this.showStaffPicks));
            Flap.log.info("flap.followList: url=%s", url);
            Flap.executeRequest(this.callback, url);
        }
    }

    /**
     * Likes or unlikes one feed item by its social activity id. Unlike the map-based requests, it
     * can also tell the caller to log in again through LikeCallback.onRelogin.
     */
    private final class LikeRequest extends FlapRequest {
        boolean like;
        LikeCallback callback;
        private Bundle extras;
        /**
         * Kept final because performRequest reads the item's social activity id when it builds the
         * URL.
         */
        final FeedItem item;

        LikeRequest(SocialService user, FeedItem item) {
            super(user);
            this.item = item;
        }

        public final LikeRequest send(boolean like, Bundle extras, LikeCallback callback) {
            this.like = like;
            this.callback = callback;
            this.extras = extras;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            String action;
            // The flag picks the last path segment, so the request goes to /v1/social/like or
            // /v1/social/unlike, and the same word is used in the log line.
            if (this.like) {
                action = "like";
            } else {
                action = "unlike";
            }
            String url = Flap.this.buildRequestUrl("/v1/social/" + action, this.user, "oid", this.item.getSocialActivityId());
            // Extras are added after buildRequestUrl, with both key and value URL-encoded here,
            // because appendParams encodes only values. Each extra is read with getString, so one
            // extra such as source=feed adds &source=feed.
            if (this.extras != null) {
                for (String key : this.extras.keySet()) {
                    url = url + "&" + HttpUtil.encodeUtf8(key) + "=" + HttpUtil.encodeUtf8(this.extras.getString(key));
                }
            }
            Flap.log.info("flap.%s: url=%s", action, url);
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                // No body or method is set, so OkHttp sends a GET; the form content-type header
                // rides along with it.
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                // Any status other than 200 ends here with the HTTP reason phrase, and the finally
                // block still clears the callback.
                if (response.code() != 200) {
                    this.callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                Map map = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), Map.class);
                if (map != null) {
                    // A missing success key counts as false because of the default passed to
                    // getBoolean.
                    if (JavaUtil.getBoolean(map, "success", false)) {
                        this.callback.onSuccess(map);
                    } else {
                        String responseAction = JavaUtil.getString(map, "action");
                        String errorMessage = JavaUtil.getString(map, "errormessage");
                        // A failure with no errormessage reaches neither onError nor onRelogin.
                        // With a message, only action equal to "relogin" routes to onRelogin,
                        // which also gets the service named in the reply.
                        if (errorMessage != null) {
                            if (responseAction != null && responseAction.equals("relogin")) {
                                this.callback.onRelogin(JavaUtil.getString(map, "service"), errorMessage);
                            } else {
                                this.callback.onError(JavaUtil.getString(map, "errormessage"));
                            }
                        }
                    }
                } else {
                    this.callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                Flap.log.warningException(e);
                this.callback.onError("unexpected exception: " + e);
            } finally {
                // Clearing the callback after every path makes the object single use: once
                // performRequest returns it cannot deliver a result again.
                this.callback = null;
            }
        }
    }

    /**
     * Only supplies the URL; UserInfoRequest sends it and routes the UserInfo reply to the
     * LoginCallback. Any of the four profile fields left null is omitted by appendParams.
     */
    public final class UpdateProfileRequest extends UserInfoRequest {
        String realName;
        String image;
        String description;
        String username;

        UpdateProfileRequest(SocialService user) {
            super(user);
        }

        @Override
        protected final String getUrl() {
            return Flap.this.buildRequestUrl("/v1/flipboard/updateAccountProfile", this.user, "realName", this.realName, "image", this.image, "description", this.description, "username", this.username);
        }
    }

    /**
     * Removes one item from a magazine through /v1/social/destroy and reports the reply map
     * through executeRequest.
     */
    public final class RemoveItemRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;
        private String magazineId;
        private String itemId;
        private String sourceUrl;

        public RemoveItemRequest(SocialService user) {
            super(user);
        }

        /**
         * Copies the item's id and source URL on the caller's thread, so performRequest works from
         * those strings rather than from the FeedItem.
         */
        public final RemoveItemRequest send(String magazineId, FeedItem item, ResultCallback<Map<String, Object>> callback) {
            Flap.log.info("Removin item %s from magazine %s", item.getTitle(), magazineId);
            this.magazineId = magazineId;
            this.itemId = item.getId();
            this.sourceUrl = item.getSourceURL();
            this.callback = callback;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            // The magazine goes in as target, the item as oid and its source URL as url; a null
            // source URL is dropped by appendParams.
            String url = Flap.this.buildRequestUrl("/v1/social/destroy", this.user, "url", this.sourceUrl, "oid", this.itemId, "target", this.magazineId);
            Flap.log.info("flap.removeItemFromMagazine: url=%s", url);
            Flap.executeRequest(this.callback, url);
        }
    }

    /**
     * Asks /v1/social/reserveURL for a URL and hands the reply map to the callback; the request
     * carries only the standard parameters.
     */
    public final class ReserveUrlRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;

        public ReserveUrlRequest(SocialService user) {
            super(user);
        }

        public final ReserveUrlRequest send(ResultCallback<Map<String, Object>> callback) {
            this.callback = callback;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            // The empty array gives appendParams nothing to add, so the URL holds only the
            // standard query that buildRequestUrl writes.
            String url = Flap.this.buildRequestUrl("/v1/social/reserveURL", this.user, new Object[0]);
            Flap.log.info("reserve url: flapurl=%s", url);
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                // The method is set to GET explicitly with a null body, and unlike its sibling
                // requests it sends no content-type header.
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).method("GET", (RequestBody) null).build()).execute();
                if (response.code() != 200) {
                    this.callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                Map map = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), Map.class);
                if (map != null) {
                    if (JavaUtil.getBoolean(map, "success", false)) {
                        this.callback.onSuccess(map);
                    } else {
                        this.callback.onError(JavaUtil.getString(map, "errormessage"));
                    }
                } else {
                    this.callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                Flap.log.warningException(e);
                this.callback.onError("unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Uploads raw image bytes as an avatar and reports the server's map reply through the
     * callback.
     */
    public final class UploadImageRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;
        private byte[] data;
        private String mimeType;

        public UploadImageRequest(SocialService user) {
            super(user);
        }

        public final UploadImageRequest send(byte[] data, String mimeType, ResultCallback<Map<String, Object>> callback) {
            Flap.log.info("Upload image with mimetype %s ", mimeType);
            this.data = data;
            this.mimeType = mimeType;
            this.callback = callback;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            // type=Avatar is the only request-specific parameter; the image itself travels in the
            // body, not the query.
            String url = Flap.this.buildRequestUrl("/v1/flipboard/uploadImage", this.user, "type", "Avatar");
            Flap.log.info("upload image: url=%s", url);
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                // The bytes are posted as-is, with mimeType parsed into the body's content type,
                // for example "image/jpeg".
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).method("POST", RequestBody.create(MediaType.parse(this.mimeType), this.data)).build()).execute();
                if (response.code() != 200) {
                    this.callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                Map map = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), Map.class);
                if (map != null) {
                    if (JavaUtil.getBoolean(map, "success", false)) {
                        this.callback.onSuccess(map);
                    } else {
                        this.callback.onError(JavaUtil.getString(map, "errormessage"));
                    }
                } else {
                    this.callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                Flap.log.warningException(e);
                this.callback.onError("unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Removes one contributor from a magazine; the result comes back through executeRequest, which
     * does not clear the callback field.
     */
    private final class RemoveContributorRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;
        private String magazineId;
        private String contributorId;

        RemoveContributorRequest(SocialService user) {
            super(user);
        }

        public final RemoveContributorRequest send(String magazineId, String contributorId, ResultCallback<Map<String, Object>> callback) {
            Flap.log.info("remove contributor %s from %s", contributorId, magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            this.contributorId = contributorId;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            // The magazine id is sent as target and the contributor as contributorid, both through
            // appendParams so the values are URL-encoded.
            String url = Flap.this.buildRequestUrl("/v1/curator/removeContributor", this.user, "target", this.magazineId, "contributorid", this.contributorId);
            Flap.log.info("flap.removeContributor: url=%s", url);
            Flap.executeRequest(this.callback, url);
        }
    }

    /**
     * Deletes a magazine by id through /v1/curator/destroyMagazine and reports the reply map
     * through executeRequest.
     */
    public final class DeleteMagazineRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;
        private String magazineId;

        public DeleteMagazineRequest(SocialService user) {
            super(user);
        }

        public final DeleteMagazineRequest send(String magazineId, ResultCallback<Map<String, Object>> callback) {
            Flap.log.info("deleting magazine %s", magazineId);
            this.magazineId = magazineId;
            this.callback = callback;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            String url = Flap.this.buildRequestUrl("/v1/curator/destroyMagazine", this.user, "target", this.magazineId);
            Flap.log.info("flap.deleteMagazine: url=%s", url);
            Flap.executeRequest(this.callback, url);
        }
    }

    /**
     * Posts to /v1/curator/createMagazine with a title, a visibility and an optional link, and
     * reports the reply map through executeRequest.
     */
    public final class GalleNexRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;
        private String title;
        private String description;
        private MagazineVisibility visibility;
        private String category;
        private String link;

        public GalleNexRequest(SocialService user) {
            super(user);
        }

        public final GalleNexRequest send(String title, MagazineVisibility magazineVisibility, String link, ResultCallback<Map<String, Object>> callback) {
            Flap.log.info("Create magazine with title \"%s\", description \"%s\" and visibility \"%s\"", title, null, magazineVisibility);
            this.title = title;
            // description and category are always null here, so appendParams leaves both out of
            // the galleNex URL.
            this.description = null;
            this.visibility = magazineVisibility;
            this.callback = callback;
            this.category = null;
            this.link = link;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            // The visibility is written through its toString. The link, like the always-null
            // description and category, is left out whenever it is null.
            String url = Flap.this.buildRequestUrl("/v1/curator/createMagazine", this.user, "magazineVisibility", this.visibility, "title", this.title, "description", this.description, "magazineCategory", this.category, "link", this.link);
            Flap.log.info("flap.galleNex: url=%s", url);
            Flap.executeRequest(this.callback, url);
        }
    }

    /**
     * Asks /v1/users/getApiToken for a token for the given client id and hands the reply map to
     * the callback.
     */
    private final class ApiTokenRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;
        String clientId;

        ApiTokenRequest(SocialService user) {
            super(user);
        }

        public final ApiTokenRequest send(String clientId, ResultCallback<Map<String, Object>> callback) {
            Flap.log.info("requesting api token", new Object[0]);
            this.clientId = clientId;
            this.callback = callback;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            String url = Flap.this.buildRequestUrl("/v1/users/getApiToken", this.user, "client_id", this.clientId);
            Flap.log.info("flap.geAPIToken: url=%s", url);
            Flap.executeRequest(this.callback, url);
        }
    }

    /**
     * Fetches commentary for a batch of items and parses the reply into a CommentaryResult instead
     * of a raw map.
     */
    private final class CommentaryRequest extends FlapRequest {
        List<String> itemIds;
        CommentaryCallback callback;
        private String pageKey;
        /**
         * This default is overwritten by send with the endpoint the caller passes; getCommentary
         * passes the same path.
         */
        private String endpoint = "/v1/social/commentary";

        CommentaryRequest(SocialService user) {
            super(user);
        }

        public final CommentaryRequest send(List<String> itemIds, String endpoint, CommentaryCallback callback) {
            this.itemIds = itemIds;
            this.callback = callback;
            this.endpoint = endpoint;
            // send always resets pageKey to null, so the pageKey pair is never sent from here.
            this.pageKey = null;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            // The id list repeats the oid key once per entry: ids [a, b] add &oid=a&oid=b, and an
            // empty list adds nothing.
            String url = Flap.this.buildRequestUrl(this.endpoint, this.user, "oid", this.itemIds, "pageKey", this.pageKey);
            Flap.log.info("flap.commentary: url=%s", url);
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    this.callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                // The body is mapped straight onto CommentaryResult; there is no success-flag
                // check as in the map-based requests.
                CommentaryResult result = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), CommentaryResult.class);
                this.callback.onSuccess(result);
            } catch (IOException e) {
                Flap.log.warningException(e);
                this.callback.onError("Unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Sets or clears a magazine's cover item by reusing the editMagazine key/value protocol that
     * EditMagazineRequest also uses.
     */
    private final class PromoteCoverRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;
        private String magazineId;
        private FeedItem coverItem;

        PromoteCoverRequest(SocialService user) {
            super(user);
        }

        public final PromoteCoverRequest send(String magazineId, FeedItem coverItem, ResultCallback<Map<String, Object>> callback) {
            // The null checks here only guard the log line; a null coverItem is still sent and
            // means the cover is cleared.
            if (coverItem != null && coverItem.getTitle() != null) {
                Flap.log.info("promoting item %s to cover of magazine %s", coverItem.getTitle(), magazineId);
            }
            this.magazineId = magazineId;
            this.coverItem = coverItem;
            this.callback = callback;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            String url;
            // With no cover item, the single pair key=coverItemId&value= is sent, with an empty
            // value.
            if (this.coverItem == null) {
                url = Flap.this.buildRequestUrl("/v1/curator/editMagazine", this.user, "target", this.magazineId, "key", "coverItemId", "value", "");
            } else {
                String imageUrl = this.coverItem.getImageUrl();
                // The imageURL key and its value share the same guard so the two lists stay
                // aligned: a missing image sends key=coverItemId&value=<id>, while a present one
                // sends key=coverItemId&key=imageURL&value=<id>&value=<imageUrl>.
                url = Flap.this.buildRequestUrl("/v1/curator/editMagazine", this.user, "target", this.magazineId, "key", "coverItemId", Boolean.valueOf(imageUrl != null), "key", "imageURL", "value", this.coverItem.getId(), Boolean.valueOf(imageUrl != null), "value", imageUrl);
            }
            Flap.log.info("flap.editMagazine: url=%s", url);
            Flap.executeRequest(this.callback, url);
        }
    }

    /**
     * Logs in with a third-party service token, saves the server's experiment assignments and
     * hands over the UserInfo.
     */
    public final class TokenLoginRequest extends FlapRequest {
        ResultCallback<UserInfo> callback;
        private String service;
        private String accessToken;
        private String path;
        private String apiServerUrl;

        TokenLoginRequest(SocialService user) {
            super(user);
        }

        public final TokenLoginRequest send(String service, String accessToken, String path, ResultCallback<UserInfo> callback) {
            Flap.log.info("Attempt login with service \"%s\"", service);
            this.service = service;
            this.accessToken = accessToken;
            this.callback = callback;
            // apiServerUrl is always null when sent from here, so api_server_url never reaches the
            // URL.
            this.apiServerUrl = null;
            this.path = path;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            String url = Flap.this.buildRequestUrl(this.path, this.user, "service", this.service, "access_token", this.accessToken, "api_server_url", this.apiServerUrl);
            // Only the part before '?' is logged, so the access_token value in the query is not
            // written to the log.
            int queryStart = url.indexOf('?');
            Flap.log.info("Flap LoginOrCreateRequestWithServiceWithTokenRequest: %s", queryStart < 0 ? url : url.substring(0, queryStart));
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    // Unlike the other requests, the error message here is just the HTTP status as
                    // text, for example "401", so callers can tell statuses apart.
                    this.callback.onError(Integer.toString(response.code()));
                    return;
                }
                UserInfo userInfo = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), UserInfo.class);
                if (userInfo != null) {
                    // Experiments are stored before onSuccess runs, so the callback already sees
                    // the new assignments.
                    ExperimentsManager.saveServerExperiments(userInfo.experiments);
                    this.callback.onSuccess(userInfo);
                } else {
                    this.callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                Flap.log.warningException(e);
                this.callback.onError("unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Marks a set of items read or unread within a section. Each instance is created for one call,
     * so fields that one method does not set, such as service in markUnread, stay null.
     */
    private final class ReadStateRequest extends FlapRequest {
        String action;
        String sectionId;
        String service;
        ResultCallback<Map<String, Object>> callback;
        Collection<FeedItem> items;

        ReadStateRequest(SocialService user) {
            super(user);
        }

        /**
         * Sets action to "read", which becomes the /v1/social/read path; service is sent only on
         * this path.
         */
        public final void markRead(String sectionId, String service, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
            this.action = "read";
            this.sectionId = sectionId;
            this.service = service;
            this.items = items;
            this.callback = callback;
            enqueue();
        }

        /**
         * service is not assigned here, so the service parameter is left out of the unread URL.
         */
        public final void markUnread(String sectionId, Collection<FeedItem> items, ResultCallback<Map<String, Object>> callback) {
            this.action = "unread";
            this.sectionId = sectionId;
            this.items = items;
            this.callback = callback;
            enqueue();
        }

        @Override
        protected final void performRequest() {
            // The action picks /v1/social/read or /v1/social/unread; sectionid and service go in
            // the query string.
            String url = Flap.this.buildRequestUrl("/v1/social/" + this.action, this.user, "sectionid", this.sectionId, "service", this.service);
            // Item ids go into a form body rather than the URL: items 7 and 9 produce oid=7&oid=9.
            // A null collection gives an empty body.
            StringBuilder stringBuilder = new StringBuilder();
            if (this.items != null) {
                for (FeedItem feedItem : this.items) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append("&");
                    }
                    stringBuilder.append("oid=");
                    stringBuilder.append(HttpUtil.encodeUtf8(feedItem.getId()));
                }
            }
            String body = stringBuilder.toString();
            // The log line shows the body after a '?' for readability only; the body is really
            // sent as POST content.
            Flap.log.info("flap.%s: url=%s?%s", this.action, url, body);
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).method("POST", RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), body.getBytes())).build()).execute();
                if (response.code() != 200) {
                    this.callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                Map map = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), Map.class);
                if (map != null) {
                    if (JavaUtil.getBoolean(map, "success", false)) {
                        this.callback.onSuccess(map);
                    } else {
                        this.callback.onError(JavaUtil.getString(map, "errormessage"));
                    }
                } else {
                    this.callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                // This catch passes only the exception message to onError and does not log the
                // exception.
                this.callback.onError(e.getMessage());
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Saves an item to a service through /v1/social/save and reports the reply map.
     */
    private final class SaveItemRequest extends FlapRequest {
        String service;
        FeedItem item;
        ResultCallback<Map<String, Object>> callback;

        SaveItemRequest(SocialService user) {
            super(user);
        }

        public final SaveItemRequest send(String service, FeedItem item, ResultCallback<Map<String, Object>> callback) {
            this.service = service;
            this.item = item;
            this.callback = callback;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            // The item's source URL, title and id are read here on the io thread, and any null
            // among them is dropped from the query.
            String url = Flap.this.buildRequestUrl("/v1/social/save", this.user, "url", this.item.getSourceURL(), "service", this.service, "title", this.item.getTitle(), "oid", this.item.getId());
            Flap.log.info("flap.save: service=%s url=%s", this.service, url);
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    // A non-200 reply is logged as an error here, as well as being reported to the
                    // callback.
                    Flap.log.error("Unexpected response from flap: " + response.message());
                    this.callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                Map map = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), Map.class);
                if (map != null) {
                    if (JavaUtil.getBoolean(map, "success", false)) {
                        this.callback.onSuccess(map);
                    } else {
                        this.callback.onError(JavaUtil.getString(map, "errormessage"));
                    }
                } else {
                    this.callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                Flap.log.warningException(e);
                this.callback.onError("unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Loads one page of a section list from a path supplied by the config and parses it into a
     * SectionListResult.
     */
    private final class SectionListRequest extends FlapRequest {
        String path;
        String pageKey;
        SectionListCallback callback;

        SectionListRequest(SocialService user) {
            super(user);
        }

        public final SectionListRequest send(String path, String pageKey, SectionListCallback callback) {
            this.path = path;
            this.pageKey = pageKey;
            this.callback = callback;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            // The configured path has no leading slash, so one is added; a null pageKey is
            // dropped, which requests the first page.
            String url = Flap.this.buildRequestUrl("/" + this.path, this.user, "pageKey", this.pageKey);
            Flap.log.info("flap.lists: url=%s", url);
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    this.callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                SectionListResult result = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), SectionListResult.class);
                this.callback.onSuccess(result);
            } catch (IOException e) {
                Flap.log.warningException(e);
                this.callback.onError("Unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Has no send method: the caller sets the public fields and calls enqueue, and the search runs
     * later on an io thread.
     */
    public final class SearchRequest extends FlapRequest {
        public String query;
        public SearchType type;
        public SearchCallback callback;
        public String seeMore;
        public long timestamp;

        public SearchRequest(SocialService user) {
            super(user);
        }

        @Override
        protected final void performRequest() {
            String url;
            boolean streamResult;
            // A type other than the three listed, including null, falls through to a plain q-only
            // search read as a stream of items.
            if (this.type == SearchType.MEDIUM) {
                url = Flap.this.buildRequestUrl("/v1/social/sectionSearch", this.user, "q", this.query, "categories", "medium");
                streamResult = false;
            } else if (this.type == SearchType.MEDIUM2) {
                url = Flap.this.buildRequestUrl("/v1/social/sectionSearch", this.user, "q", this.query, "categories", "medium2", "nostream", "true");
                streamResult = true;
            } else if (this.type == SearchType.MORE) {
                url = Flap.this.buildRequestUrl("/v1/social/sectionSearch", this.user, "q", this.query, "categories", "medium2", "nostream", "true", "see_more", this.seeMore);
                streamResult = true;
            } else {
                url = Flap.this.buildRequestUrl("/v1/social/sectionSearch", this.user, "q", this.query);
                streamResult = false;
            }
            Flap.log.info("Flap search: url=%s", url);
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    // Failures are wrapped in an IOException because SearchCallback takes a
                    // Throwable rather than a message.
                    this.callback.onError(new IOException("Unexpected response from flap: " + response.message()));
                    return;
                }
                if (streamResult) {
                    SearchResultStream searchResultStream = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), SearchResultStream.class);
                    // A reply that does not parse stops here with an error, before the stream list
                    // is read.
                    if (searchResultStream == null) {
                        this.callback.onError(new IOException("Error parsing response"));
                        return;
                    }
                    List results = searchResultStream.stream;
                    if (this.type == SearchType.MEDIUM2) {
                        Flap.log.info("search category results size: " + results.size(), new Object[0]);
                    } else if (this.type == SearchType.MORE) {
                        // Only the MORE type hands the parsed category list to onCategoryResults,
                        // together with the original query.
                        this.callback.onCategoryResults(this.query, results);
                    }
                } else {
                    // The streaming parser reads straight from the response body, so the iterator
                    // is closed in finally even if reading throws.
                    CloseableIterator iterator = JsonHelper.fromJsonStreaming(response.body().byteStream(), SearchResultItem.class);
                    try {
                        while (iterator.hasNext()) {
                            SearchResultItem searchResultItem = (SearchResultItem) iterator.next();
                            if (searchResultItem != null && searchResultItem.category != null) {}
                        }
                    } finally {
                        iterator.close();
                    }
                }
            } catch (IOException e) {
                this.callback.onError(e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Shares one feed item on its own service and, on success, records the share for items that
     * carry ad metrics.
     */
    private final class ShareRequest extends FlapRequest {
        ResultCallback<Map<String, Object>> callback;
        final FeedItem item;

        ShareRequest(SocialService user, FeedItem item) {
            super(user);
            this.item = item;
        }

        public final ShareRequest send(ResultCallback<Map<String, Object>> callback) {
            this.callback = callback;
            enqueue();
            return this;
        }

        @Override
        protected final void performRequest() {
            // Both oid and service come from the item itself, so the caller passes no service
            // name.
            String url = Flap.this.buildRequestUrl("/v1/social/share", this.user, "oid", this.item.getSocialActivityId(), "service", this.item.getService());
            Flap.log.info("flap.share: url=%s", url);
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                if (response.code() != 200) {
                    this.callback.onError("Unexpected response from flap: " + response.message());
                    return;
                }
                Map map = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), Map.class);
                if (map != null) {
                    if (JavaUtil.getBoolean(map, "success", false)) {
                        // The ad share event is tracked before onSuccess, and only on a reply with
                        // success set to true.
                        AdMetricValues adMetricValues = this.item.getAdMetricValues();
                        if (adMetricValues != null) {
                            AdRuntime.trackEvent(adMetricValues.getShare(), null, false, false);
                        }
                        this.callback.onSuccess(map);
                    } else {
                        this.callback.onError(JavaUtil.getString(map, "errormessage"));
                    }
                } else {
                    this.callback.onError("Unexpected null response from flap");
                }
            } catch (IOException e) {
                Flap.log.warningException(e);
                this.callback.onError("unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Logs in with a username and password for a configured service. The URL comes from the
     * ConfigService, and the reply is handled by UserInfoRequest.
     */
    public final class XAuthLoginRequest extends UserInfoRequest {
        public String userName;
        public String password;
        ConfigService service;

        public XAuthLoginRequest(SocialService user, ConfigService service) {
            super(user);
            this.service = service;
        }

        @Override
        protected final String getUrl() {
            String userNameKey;
            // appendParams appends keys as they are, so the configured key name is URL-encoded
            // here; without a configured key, "username" is used.
            if (this.service.authenticationUserNameKey != null) {
                userNameKey = HttpUtil.encodeUtf8(this.service.authenticationUserNameKey);
            } else {
                userNameKey = "username";
            }
            // A service with its own endpoint gets "/" plus that endpoint and no loginService
            // pair; otherwise the shared xauthLogin path names the service through loginService.
            if (this.service.authenticationEndPoint != null) {
                return Flap.this.buildRequestUrl("/" + this.service.authenticationEndPoint, this.user, userNameKey, this.userName, "password", this.password);
            }
            return Flap.this.buildRequestUrl("/v1/users/xauthLogin", this.user, userNameKey, this.userName, "password", this.password, "loginService", this.service.id);
        }
    }

    /**
     * Logs in to the Flipboard account itself with a username and password.
     */
    private final class LoginRequest extends UserInfoRequest {
        String userName;
        String password;
        boolean forgetCurrentAccount;

        LoginRequest(SocialService user) {
            super(user);
        }

        @Override
        protected final String getUrl() {
            // The Boolean guard adds forgetCurrentAccount=true only when the flag is set, and
            // login always sets it.
            return Flap.this.buildRequestUrl("/v1/flipboard/login", this.user, "username", this.userName, "password", this.password, Boolean.valueOf(this.forgetCurrentAccount), "forgetCurrentAccount", Boolean.valueOf(true));
        }
    }

    /**
     * Removes a linked service from the account; it can run with no callback, in which case the
     * reply is not read.
     */
    private final class RemoveServiceRequest extends FlapRequest {
        String service;
        ResultCallback<Map<String, Object>> callback;

        RemoveServiceRequest(SocialService user) {
            super(user);
        }

        @Override
        protected final void performRequest() {
            String url = Flap.this.buildRequestUrl("/v1/flipboard/removeService", this.user, "service", this.service);
            Flap.log.info("Flap removeService: %s", url);
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                // Each callback use is guarded because removeService always enqueues this request
                // with a null callback.
                if (this.callback != null) {
                    if (response.code() == 200) {
                        Map map = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), Map.class);
                        if (map != null) {
                            if (JavaUtil.getBoolean(map, "success", false)) {
                                this.callback.onSuccess(map);
                            } else {
                                this.callback.onError(JavaUtil.getString(map, "errormessage"));
                            }
                        } else {
                            this.callback.onError("Unexpected null response from flap");
                        }
                    } else {
                        this.callback.onError("Unexpected response from flap: " + response.message());
                    }
                }
            } catch (IOException e) {
                Flap.log.warningException(e);
                if (this.callback != null) {
                    this.callback.onError("unexpected exception: " + e);
                }
            } finally {
                this.callback = null;
            }
        }
    }

    /**
     * Sends a ready-made URL through RetryingRequest's retry loop; no parameters are added.
     */
    public final class UrlRequest extends RetryingRequest {
        String url;

        UrlRequest(SocialService user) {
            super(user);
        }

        /**
         * Enqueues as soon as the URL is set, so skipFormBody must be changed before setUrl is
         * called, not after.
         */
        public final UrlRequest setUrl(String url) {
            this.url = url;
            super.enqueue();
            return this;
        }

        @Override
        protected final String getUrl() {
            return this.url;
        }
    }

    /**
     * Sends a URL with up to two retries on 5xx replies and logs failures instead of reporting
     * them to a callback.
     */
    public abstract class RetryingRequest extends FlapRequest {
        /**
         * When true, no content-type header or ab_test form is attached, so the request goes out
         * as a plain GET.
         */
        public boolean skipFormBody = false;
        private final boolean parseFlintResponse;

        RetryingRequest(SocialService user) {
            super(user);
            parseFlintResponse = false;
        }

        @Override
        protected final void performRequest() {
            String url = getUrl();
            try {
                // attempt counts the calls made so far, and delay is the wait in milliseconds
                // before the next retry.
                int attempt = 1;
                int delay = 1000;
                while (true) {
                    Flap.log.info("URL %s", url);
                    FlipboardManager.getInstance().getNetworkManager();
                    Request.Builder builder = NetworkManager.newRequestBuilder().url(url);
                    if (!this.skipFormBody) {
                        builder.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        // The experiment groups are a comma-separated string. Each group becomes
                        // one ab_test form field: "a1,b2" posts ab_test=a1&ab_test=b2.
                        String abTests = ExperimentsManager.getAllExperimentGroups();
                        if (!JavaUtil.isEmpty(abTests)) {
                            for (String abTest : abTests.split(",")) {
                                formBuilder.add("ab_test", abTest);
                            }
                            // The method switches to POST only when there are groups to send;
                            // otherwise the request stays a GET that still carries the
                            // content-type header.
                            builder.method("POST", formBuilder.build());
                        }
                    }
                    // A User-Agent is built from the http.agent system property and is added only
                    // when that property exists.
                    String userAgent = System.getProperty("http.agent");
                    if (userAgent != null) {
                        builder.header("User-Agent", HttpUtil.toHeaderValue(UserAgentKt.formatFlipboardAndroidUserAgent(userAgent)));
                    }
                    Response response = FlipboardManager.getInstance().getNetworkManager().getHttpClient().newCall(builder.build()).execute();
                    attempt++;
                    // attempt has already been incremented after the call, so retries happen after
                    // calls 1 and 2, waiting 1000 ms and then 2000 ms. A 5xx on the third call
                    // falls through as the final reply.
                    if (response.code() >= 500 && response.code() < 600 && attempt <= 3) {
                        // server error: wait, then retry with a doubled delay
                        try {
                            Flap.log.warning("RETRY attempt %s after %s ms: %s", Integer.valueOf(attempt), Integer.valueOf(delay), url);
                            Thread.sleep(delay);
                            delay *= 2;
                        } catch (Throwable e) {
                            Log.main.infoException(e);
                        } finally {
                            // The failed response is closed before looping, so a retried call does
                            // not leave the earlier connection open.
                            response.close();
                        }
                        continue;
                    }
                    try {
                        if (response.code() != 200) {
                            new StringBuilder("Unexpected response: ").append(response.message());
                        } else if (this.parseFlintResponse) {
                            JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), FlintObject.class);
                        }
                    } finally {
                        // Every final response is closed in this finally block, whatever its
                        // status.
                        response.close();
                    }
                    return;
                }
            } catch (Exception e) {
                Flap.log.warningException(e);
                new StringBuilder("unexpected exception: ").append(e);
            }
        }

        protected abstract String getUrl();
    }

    /**
     * Base of every request. It holds the user whose id goes into the URL, and it runs itself
     * through Rx by being both the emitted value and the Action1 subscriber.
     */
    public abstract static class FlapRequest implements Action1 {
        final SocialService user;

        @Override
        public void call(Object ignored) {
            performRequest();
        }

        protected FlapRequest(SocialService user) {
            this(user, (byte) 0);
        }

        private FlapRequest(SocialService user, byte unused) {
            this.user = user;
        }

        /**
         * Returns at once: Observable.just emits this object on a Schedulers.io() thread, which
         * calls call and then performRequest there. Because of that, blocking network calls are
         * allowed inside performRequest.
         */
        public final void enqueue() {
            Observable.just((Object) this).subscribeOn(Schedulers.io()).subscribe(this);
        }

        /**
         * Runs on a background thread and may block. Each implementation builds its URL, performs
         * the HTTP call and reports the result.
         */
        protected abstract void performRequest();
    }

    /**
     * Turns the String error of ResultCallback into onFailure with a numeric code, so login
     * callers handle every failure in one method.
     */
    public abstract static class LoginCallback implements ResultCallback<UserInfo> {
        @Override
        public final void onError(String error) {
            // Final so that every string error reaches onFailure with code 1100 and login error
            // -1.
            onFailure(1100, -1, error);
        }

        /**
         * UserInfoRequest calls this on HTTP 418. By default it reports the same 1100/-1 failure
         * with a fixed message, and subclasses may override it.
         */
        public void onMaintenance() {
            onFailure(1100, -1, "Down for maintenance");
        }

        public abstract void onFailure(int errorCode, int loginError, String message);
    }

    /**
     * Shared handling for requests that answer with a UserInfo. Subclasses only supply getUrl, and
     * the callback must be set before enqueue.
     */
    public abstract class UserInfoRequest extends FlapRequest {
        public LoginCallback callback;

        UserInfoRequest(SocialService user) {
            super(user);
        }

        @Override
        protected final void performRequest() {
            // The assertion documents the precondition that callback is set before enqueue; every
            // branch below calls it.
            assert this.callback != null;
            String url = getUrl();
            // The query is cut from the log because it can hold a password or other credentials.
            int queryStart = url.indexOf('?');
            Flap.log.info("flap: %s", queryStart < 0 ? url : url.substring(0, queryStart));
            try {
                OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
                FlipboardManager.getInstance().getNetworkManager();
                Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
                switch (response.code()) {
                    case 200: {
                        UserInfo userInfo = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), UserInfo.class);
                        if (userInfo == null) {
                            this.callback.onError("Unexpected null response from flap");
                            break;
                        }
                        if (!userInfo.success) {
                            // A reply with success false goes to onFailure with the server's
                            // errorcode, the login detail error or -1 when loginDetails is absent,
                            // and errormessage or an empty string.
                            this.callback.onFailure(userInfo.errorcode, userInfo.loginDetails != null ? userInfo.loginDetails.error : -1, userInfo.errormessage != null ? userInfo.errormessage : "");
                            break;
                        }
                        // Experiments are saved before success is reported, as in
                        // TokenLoginRequest.
                        ExperimentsManager.saveServerExperiments(userInfo.experiments);
                        // The server may nest the account in userInfo.userInfo. When it does, the
                        // inner object is delivered; otherwise the outer reply is delivered.
                        this.callback.onSuccess(userInfo.userInfo != null ? userInfo.userInfo : userInfo);
                        break;
                    }
                    // Status 418 is treated as maintenance and routed to onMaintenance instead of
                    // onError.
                    case 418:
                        this.callback.onMaintenance();
                        return;
                    default:
                        this.callback.onError("Unexpected response from flap: " + response.message());
                        return;
                }
            } catch (IOException e) {
                Flap.log.warningException(e);
                this.callback.onError("unexpected exception: " + e);
            } finally {
                this.callback = null;
            }
        }

        protected abstract String getUrl();
    }

    /**
     * Reads the base URL once from preferences, falls back to the default when it does not parse,
     * and registers a listener for later changes.
     */
    Flap(Context context) {
        this.context = context;
        this.clientName = FlipboardManager.getInstance().isBoxerApp() ? "briefingplus" : "flipboard";
        SharedPreferences sharedPreferences = context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        this.baseUrl = sharedPreferences.getString("server_baseurl", "https://server.example");
        // HttpUrl.parse returns null for text that is not a valid http or https URL. In that case
        // a long toast (duration 1) is shown and the default replaces the stored value for this
        // session.
        if (HttpUrl.parse(this.baseUrl) == null) {
            Toast.makeText(FlipboardManager.getInstance().getAppContext(), "Your custom base url configuration is invalid", 1).show();
            this.baseUrl = "https://server.example";
        }
        // The listener only reacts to server_baseurl. It copies the new value into baseUrl, so
        // later buildRequestUrl calls use it without rebuilding Flap.
        sharedPreferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if ("server_baseurl".equals(key)) {
                    Flap.this.baseUrl = preferences.getString("server_baseurl", "https://server.example");
                }
            }
        });
    }

    /**
     * Builds and enqueues a profile update; returns the request object, which now runs on its own.
     */
    public final UpdateProfileRequest updateAccountProfile(SocialService user, String name, String description, String imageURL, String username, LoginCallback callback) {
        UpdateProfileRequest updateProfileRequest = new UpdateProfileRequest(user);
        updateProfileRequest.callback = callback;
        updateProfileRequest.realName = name;
        updateProfileRequest.image = imageURL;
        updateProfileRequest.description = description;
        updateProfileRequest.username = username;
        updateProfileRequest.enqueue();
        return updateProfileRequest;
    }

    public final void login(SocialService user, String userName, String password, LoginCallback callback) {
        LoginRequest loginRequest = new LoginRequest(user);
        loginRequest.callback = callback;
        loginRequest.userName = userName;
        loginRequest.password = password;
        // Always true, so the forgetCurrentAccount=true pair is added to every login from this
        // method.
        loginRequest.forgetCurrentAccount = true;
        loginRequest.enqueue();
    }

    public final TokenLoginRequest loginWithToken(String service, String token, ResultCallback<UserInfo> resultCallback) {
        // Uses the manager's current user rather than a caller-supplied one, and always goes to
        // the /v1/flipboard/loginWithToken path.
        return new TokenLoginRequest(this.flipboardManager.getCurrentUser()).send(service, token, "/v1/flipboard/loginWithToken", resultCallback);
    }

    public final void removeService(SocialService user, String service) {
        RemoveServiceRequest removeServiceRequest = new RemoveServiceRequest(user);
        removeServiceRequest.service = service;
        // No callback is attached, so the result of the removal is never reported to anyone.
        removeServiceRequest.callback = null;
        removeServiceRequest.enqueue();
    }

    public final void likeItem(SocialService user, boolean like, FeedItem item, Bundle extras, LikeCallback callback) {
        new LikeRequest(user, item).send(like, extras, callback);
    }

    public final void getCommentary(SocialService user, List<String> itemIds, CommentaryCallback callback) {
        // Always uses the default commentary endpoint; CommentaryRequest.send also forces pageKey
        // to null.
        new CommentaryRequest(user).send(itemIds, "/v1/social/commentary", callback);
    }

    public final void shareItem(SocialService user, FeedItem item, ResultCallback<Map<String, Object>> resultCallback) {
        new ShareRequest(user, item).send(resultCallback);
    }

    public final void getSubsections(SocialService user, ConfigService service, String pageKey, SectionListCallback resultCallback) {
        // The service's subsectionMethodName becomes the path, and SectionListRequest adds a
        // leading slash to it.
        new SectionListRequest(user).send(service.subsectionMethodName, pageKey, resultCallback);
    }

    public final void markRead(SocialService user, String sectionId, String service, Collection<FeedItem> items, ResultCallback<Map<String, Object>> resultCallback) {
        // An empty collection sends nothing and never calls resultCallback; a null collection
        // would fail on size().
        if (items.size() > 0) {
            new ReadStateRequest(user).markRead(sectionId, service, items, resultCallback);
        }
    }

    public final void markUnread(SocialService user, String sectionId, Collection<FeedItem> items, ResultCallback<Map<String, Object>> resultCallback) {
        // Same empty check as markRead; markUnread sends no service parameter.
        if (items.size() > 0) {
            new ReadStateRequest(user).markUnread(sectionId, items, resultCallback);
        }
    }

    public final void saveItem(SocialService user, String service, FeedItem item, ResultCallback<Map<String, Object>> resultCallback) {
        new SaveItemRequest(user).send(service, item, resultCallback);
    }

    public final void removeContributor(String magazineId, String contributorId, ResultCallback<Map<String, Object>> resultCallback) {
        // Always acts as the manager's current user; the caller cannot choose another account.
        new RemoveContributorRequest(FlipboardManager.getInstance().getCurrentUser()).send(magazineId, contributorId, resultCallback);
    }

    public final void promoteToCover(SocialService user, String magazineId, FeedItem item, ResultCallback<Map<String, Object>> resultCallback) {
        new PromoteCoverRequest(user).send(magazineId, item, resultCallback);
    }

    public final void getApiToken(SocialService user, String clientId, ResultCallback<Map<String, Object>> resultCallback) {
        new ApiTokenRequest(user).send(clientId, resultCallback);
    }

    /**
     * Shared GET-and-parse routine for map replies. It blocks the calling thread, so callers run
     * it from performRequest on an io thread.
     */
    static void executeRequest(ResultCallback<Map<String, Object>> callback, String url) {
        try {
            OkHttpClient httpClient = FlipboardManager.getInstance().getNetworkManager().getHttpClient();
            FlipboardManager.getInstance().getNetworkManager();
            Response response = httpClient.newCall(NetworkManager.newRequestBuilder().url(url).header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8").build()).execute();
            if (response.code() != 200) {
                callback.onError("Unexpected response from flap: " + response.message());
            } else {
                Map map = JsonHelper.fromJson(FlipboardManager.getInstance().getNetworkManager().readBody(response), Map.class);
                if (map != null) {
                    // Success needs a true success key; anything else reports errormessage, which
                    // may be null when the server sends none.
                    if (JavaUtil.getBoolean(map, "success", false)) {
                        callback.onSuccess(map);
                    } else {
                        callback.onError(JavaUtil.getString(map, "errormessage"));
                    }
                } else {
                    // Only this null-reply message includes the URL, which helps tell endpoints
                    // apart in error reports.
                    callback.onError("Unexpected null response for: " + url);
                }
            }
        } catch (IOException e) {
            log.warningException(e);
            callback.onError("unexpected exception: " + e);
        }
    }

    /**
     * Builds a relative URL (no base URL or user path segment) with the device and locale query.
     * userid is added only for a logged-in user: path /x for uid 42 ends in &userid=42.
     */
    public final String buildUrl(String path, SocialService user) {
        StringBuilder stringBuilder = new StringBuilder(128);
        stringBuilder.append(path);
        String locale = LocaleOverride.getLocaleOverrideOrDefault();
        String language = getLanguageTag(Locale.getDefault().getLanguage(), locale);
        // udid, tuuid and version go in unencoded, while device id, lang and locale are
        // URL-encoded; screensize uses the %.1f pattern.
        stringBuilder.append(Format.format("?udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f", this.flipboardManager.getUdid(), this.flipboardManager.getTuuid(), FlipboardManager.getInstance().getApiClient().getAppVersion(), HttpUtil.encodeUtf8(FlipboardManager.getInstance().getApiClient().getDeviceId()), HttpUtil.encodeUtf8(language), HttpUtil.encodeUtf8(locale), Float.valueOf(FlipboardManager.getInstance().getScreenDensity())));
        if (user.isLoggedIn()) {
            stringBuilder.append("&userid=");
            stringBuilder.append(user.uid);
        }
        return stringBuilder.toString();
    }

    /**
     * Only the locale's prefix matters: ("zh", "zh_TW") and ("zh", "zh_HK") give "zh-Hant", any
     * other "zh" locale such as "zh_CN" gives "zh-Hans", and ("en", "en_US") returns "en"
     * unchanged.
     */
    public static String getLanguageTag(String language, String locale) {
        if (locale.startsWith("zh")) {
            language = (locale.startsWith("zh_TW") || locale.startsWith("zh_HK")) ? "zh-Hant" : "zh-Hans";
        }
        return language;
    }

    public static boolean isKnownEndpoint(String endPoint) {
        // True only when the exact string is in FlapEndpoints.endpoints; no prefix or case
        // matching is done.
        return FlapEndpoints.endpoints.contains(endPoint);
    }

    /**
     * Builds an absolute request URL: base URL, path, "/" and the user id, then the standard
     * query, jobid and the pairs from keyValues. For path /v1/social/share and uid 42 it starts
     * baseUrl/v1/social/share/42?userid=42&udid=…
     */
    public final String buildRequestUrl(String path, SocialService user, Object... keyValues) {
        String locale = LocaleOverride.getLocaleOverrideOrDefault();
        String localeCg = ContentGuideManager.getLocale();
        // The content-guide locale wins when it is set, and otherwise the regular locale is
        // reused, so locale_cg is always present.
        String contentLocale = localeCg == null ? locale : localeCg;
        String jobId = FlipboardManager.getInstance().getNetworkManager().getJobId();
        String language = getLanguageTag(Locale.getDefault().getLanguage(), locale);
        String app = FlipboardManager.getInstance().isBoxerApp() ? "briefingplus" : "flipboard";
        StringBuilder stringBuilder = new StringBuilder(128).append(this.baseUrl).append(path).append("/");
        // A null user yields id 0, which fills both the path segment and the userid parameter.
        String userId = String.valueOf(user == null ? (Object) Integer.valueOf(0) : (Object) user.uid);
        // Fixed parameters come first and jobid is added with String.format. appendParams runs
        // last, so request pairs always follow the standard query.
        return appendParams(stringBuilder.append(userId)
                .append(Format.format("?userid=%s&udid=%s&tuuid=%s&ver=%s&device=%s&lang=%s&locale=%s&screensize=%.1f&locale_cg=%s&app=%s",
                userId, this.flipboardManager.getUdid(), this.flipboardManager.getTuuid(), FlipboardManager.getInstance().getApiClient().getAppVersion(), HttpUtil.encodeUtf8(FlipboardManager.getInstance().getApiClient().getDeviceId()),
                HttpUtil.encodeUtf8(language), HttpUtil.encodeUtf8(locale), Float.valueOf(FlipboardManager.getInstance().getScreenDensity()),
                HttpUtil.encodeUtf8(contentLocale), app)).append(String.format("&jobid=%s", jobId)), keyValues);
    }

    // keyValues holds key/value pairs; a Boolean before a pair keeps the pair only when it is true.
    // Null values are skipped, arrays and lists repeat the key for each element.
    private static String appendParams(StringBuilder sb, Object... keyValues) {
        // i points at the next key slot. Each pass consumes two slots, or three when a Boolean
        // guard comes first; an odd number of slots would throw.
        int i = 0;
        while (i < keyValues.length) {
            int next = i + 1;
            Object key = keyValues[i];
            // A Boolean is only checked in key position, so a Boolean value such as canInvite is
            // written as "true" or "false" rather than treated as a guard.
            if (key instanceof Boolean) {
                if (Boolean.FALSE.equals(key)) {
                    // A false guard skips itself plus its key and value: at i=6, i becomes 9.
                    i = next + 2;
                    continue;
                }
                // A true guard is dropped and the next slot becomes the key, so the value sits two
                // slots after the guard.
                key = keyValues[next];
                next++;
            }
            i = next + 1;
            Object value = keyValues[next];
            // A null value drops the whole pair, key included, which is how optional parameters
            // are left out.
            if (value != null) {
                // Arrays and lists repeat the key once per element; an empty one adds nothing, and
                // elements are encoded after toString.
                if (value instanceof Object[]) {
                    for (Object element : (Object[]) value) {
                        sb.append("&").append(key).append('=').append(HttpUtil.encodeUtf8(element.toString()));
                    }
                    continue;
                }
                if (value instanceof List) {
                    for (Object element : (List) value) {
                        sb.append("&").append(key).append('=').append(HttpUtil.encodeUtf8(element.toString()));
                    }
                    continue;
                }
                // Only the value is URL-encoded; the key is appended as given, so callers pass
                // keys that are already safe in a URL.
                sb.append("&").append(key).append('=').append(HttpUtil.encodeUtf8(value.toString()));
            }
        }
        return sb.toString();
    }
}
