/*
 * Keeps the set of followed publishers and fetches and caches each publisher's item list. Followed
 * publishers are stored in default shared preferences as a set of JSON strings. The in-memory set
 * is rebuilt from it at construction and by reloadFollowed. requestUpdate throttles fetches per
 * feed to one every 30 minutes and tracks in-flight feeds to drop duplicate requests. A fetch
 * first obtains an access token on an IO thread, then loads the items. Handlers then filter and
 * persist the response and tell observers the update started, succeeded and finished.
 * findBestImage picks an image URL from a response for a given target size.
 */
package flipboard.boxer.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.flipboard.util.Log;
import com.google.gson.Gson;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.model.Image;
import flipboard.boxer.model.Item;
import flipboard.boxer.model.Publisher;
import flipboard.boxer.model.PublisherResponse;
import flipboard.boxer.model.Topic;
import flipboard.boxer.network.FleaClient;
import flipboard.boxer.network.OAuthManager;
import flipboard.toolbox.persist.Persister;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 保留feed数据，以防不必要的网络请求
 * 对响应结果进行过滤
 */
public class PublisherManager {

    private static PublisherManager instance;
    /**
     * Insertion-ordered set of followed publishers. follow, unfollow and reloadFollowed mutate it
     * and then rewrite or reread the preference.
     */
    private Set<Publisher> publishers = new LinkedHashSet<>();

    private List<PublisherObserver> observers = new LinkedList<>();
    /**
     * Feeds with a request in flight. markUpdating adds to it, and notifySuccess and notifyFailure
     * remove from it.
     */
    private HashSet<String> updatingFeeds = new LinkedHashSet<>();

    Persister persister;

    private Context context;
    private Gson gson = new Gson();

    private PublisherManager() {
        persister = BoxerApplication.instance.persister;
        context = BoxerApplication.instance;

        loadFollowedPublishers();
    }

    private void loadFollowedPublishers() {
        Set<String> strs = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(getFollowedKey(), null);
        if (strs != null) {
            for (String str : strs) {
                publishers.add(gson.fromJson(str, Publisher.class));
            }
        }
    }

    public static PublisherManager getInstance() {
        if (instance == null) {
            instance = new PublisherManager();
        }
        return instance;
    }

    /**
     * Uses the per-feed timestamp written by markUpdated. A feed never updated reads 0, so it is
     * always due.
     */
    public boolean isUpdateDue(String feed) {
        return System.currentTimeMillis() - getLastUpdated(feed) > TimeUnit.MINUTES.toMillis(30);
    }

    public void addObserver(PublisherObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(PublisherObserver observer) {
        observers.remove(observer);
    }

    /**
     * Reports room while fewer than 6 publishers are followed. follow does not check it itself.
     */
    public boolean canFollowMore() {
        return publishers.size() < 6;
    }

    /**
     * Matches on the feed id only. The display name is ignored.
     */
    public boolean isFollowing(String feed) {
        boolean ret = false;
        for (Publisher publisher : publishers) {
            if (feed.equals(publisher.feed)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public Set<Publisher> getPublishers() {
        return publishers;
    }

    /**
     * Adds the publisher, then rewrites the whole stored set from the in-memory set.
     */
    public void follow(String feed, String text) {
        Publisher p = new Publisher();
        p.feed = feed;
        p.name = text;
        publishers.add(p);

        Set<String> strs = new LinkedHashSet<>();
        for (Publisher publisher : publishers) {
            strs.add(gson.toJson(publisher));
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(getFollowedKey(), strs).apply();
    }

    /**
     * Builds the replacement set from every publisher except the matching one. An unknown feed
     * still rewrites the preference with the unchanged set.
     */
    public void unfollow(String feed) {
        Set<String> strs = new LinkedHashSet<>();
        Publisher removePublisher = null;
        for (Publisher publisher : publishers) {
            if (feed.equals(publisher.feed)) {
                removePublisher = publisher;
            } else {
                strs.add(gson.toJson(publisher));
            }
        }

        if (removePublisher != null) {
            publishers.remove(removePublisher);
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(getFollowedKey(), strs).apply();
    }

    /**
     * Responses are persisted under the publisher feed string itself as the key. A missing or
     * invalid entry is removed and null is returned.
     */
    public PublisherResponse getCachedResponse(String publisher) {
        PublisherResponse response = persister.get(publisher, PublisherResponse.class);
        if (response != null && response.isValid()) {
            return response;
        }
        clearCache(publisher);
        return null;
    }

    private void clearCache(String publisher) {
        persister.remove(publisher);
    }

    /**
     * Discards the in-memory set, reads it back from preferences, then posts an event so listeners
     * can refresh.
     */
    public void reloadFollowed() {
        publishers.clear();
        loadFollowedPublishers();
        BoxerApplication.instance.eventBus.post(new PublisherFollowedDataChangedEvent());
    }

    public boolean requestUpdate(String publisherFeed) {
        return requestUpdate(publisherFeed, false);
    }

    /**
     * Runs only when online, and only when forced or due. A feed already in updatingFeeds is
     * logged and skipped. Otherwise the feed is marked updating before the token request starts.
     */
    public boolean requestUpdate(String publisherFeed, boolean force) {
        if (BoxerApplication.instance.isOnline()) {
            if (force || isUpdateDue(publisherFeed)) {
                if (isUpdating(publisherFeed)) {
                    Log.main.debug("requestUpdate a same task is already running,ignore", new Object[0]);
                } else {
                    markUpdating(publisherFeed);
                    // The token is fetched by blocking inside fromCallable on an IO thread.
                    // ItemsSubscriber receives the token string and starts the item request.
                    Observable.fromCallable(() -> OAuthManager.getInstance().getAccessToken().blockingFirst()).subscribeOn(Schedulers.io()).subscribe(new ItemsSubscriber(this, publisherFeed));
                }
            }
        }
        return false;
    }

    /**
     * Failure leaves the update timestamp untouched, so the next requestUpdate for this feed is
     * not throttled.
     */
    final void notifyFailure(String publisherFeed) {
        for (PublisherObserver observer : observers) {
            observer.onUpdateFinished(publisherFeed, false);
        }
        updatingFeeds.remove(publisherFeed);
        Log.main.debug("notifyFinishWithFailure publisherFeed=%s", new Object[]{publisherFeed});
    }

    /**
     * Called even when the filtered response was invalid. It stamps the update time, so the feed
     * is not due again for 30 minutes.
     */
    final void notifySuccess(String publisherFeed) {
        for (PublisherObserver observer : observers) {
            observer.onUpdateFinished(publisherFeed, true);
        }
        updatingFeeds.remove(publisherFeed);
        markUpdated(publisherFeed);
    }

    private void notifyResponse(String publisherFeed, PublisherResponse response) {
        for (PublisherObserver observer : observers) {
            observer.onUpdateSucceeded(publisherFeed, response);
        }
    }

    /**
     * Observers are told the update started before the feed is recorded as in flight.
     */
    private void markUpdating(String publisherFeed) {
        for (PublisherObserver observer : observers) {
            observer.onUpdateStarted(publisherFeed);
        }
        updatingFeeds.add(publisherFeed);
    }

    private boolean isUpdating(String publisherFeed) {
        return updatingFeeds.contains(publisherFeed);
    }

    private long getLastUpdated(String publisherFeed) {
        String key = getUpdatedKey(publisherFeed);
        return PreferenceManager.getDefaultSharedPreferences(BoxerApplication.instance).getLong(key, 0);
    }

    private void markUpdated(String publisherFeed) {
        String key = getUpdatedKey(publisherFeed);
        PreferenceManager.getDefaultSharedPreferences(BoxerApplication.instance).edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /**
     * For example, feed "abc" maps to the preference key "updated_abc".
     */
    private final String getUpdatedKey(String publisherFeed) {
        return String.format("updated_%s", publisherFeed);
    }

    private final String getFollowedKey() {
        return "followed_publisher";
    }

    /**
     * Keeps only valid items of type "article" and gives every item a non-null topic. dateCreated
     * is scaled from seconds to millis, so 1,500,000,000 becomes 1,500,000,000,000, which matches
     * the millisecond refresh times compared in ReadStateManager. At most the first 15 survivors
     * are kept.
     */
    private void filterResponse(PublisherResponse response) {
        LinkedList<Item> outOfDates = new LinkedList<>();
        for (Item item : response.items) {
            if (item.topic == null) {
                item.topic = new Topic();
            }
            if (!"article".equals(item.type) || !item.isValid()) {
                outOfDates.add(item);
            }
            // Applied to every item before removal, so this runs exactly once per response and
            // filterResponse must not be called twice on the same response.
            item.dateCreated *= 1000L;
        }

        for (Item item : outOfDates) {
            response.items.remove(item);
        }

        if (response.items.size() > 15) {
            // 只保留前15条
            response.items = response.items.subList(0, 15);
        }
    }

    /**
     * Gathers each item's image and its alternates, sorts them by how close their aspect ratio is
     * to width/height, and takes the first that is at least 75% of both target dimensions. For a
     * 400x300 target that means at least 300 wide and 225 high. Failing that, it takes the widest
     * image. Null comes back only when no item has an image.
     */
    public String findBestImage(PublisherResponse response, int width, int height) {
        LinkedList<Image> outOfDates = new LinkedList<>();
        for (Item item : response.items) {
            if (item.image != null) {
                outOfDates.add(item.image);
                outOfDates.addAll(item.image.alternates);
            }
        }

        Collections.sort(outOfDates, new ImageAspectComparator(this, (float) width / (float) height));

        Image bestImage = null;
        for (Image image : outOfDates) {
            if (image.width >= width * 0.75 && image.height >= height * 0.75) {
                bestImage = image;
                break;
            }
        }

        if (bestImage == null) {
            Collections.sort(outOfDates, new ImageWidthComparator(this));
            if (!outOfDates.isEmpty()) {
                bestImage = outOfDates.get(0);
            }
        }

        return bestImage == null ? null : bestImage.url;
    }

    public static class PublisherFollowedDataChangedEvent {
    }

    public interface PublisherObserver {
        void onUpdateStarted(String publisherFeed);

        void onUpdateSucceeded(String publisherFeed, PublisherResponse result);

        void onUpdateFinished(String publisherFeed, boolean success);
    }

    /**
     * Receives the access token and chains the item request for one feed.
     */
    static class ItemsSubscriber extends Subscriber<Object> {

        final PublisherManager manager;
        final String feed;

        ItemsSubscriber(PublisherManager manager, String publisherFeed) {
            this.manager = manager;
            this.feed = publisherFeed;
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable throwable) {
            throwable.printStackTrace();
            // Errors from the token request arrive off the main thread, so the failure notice is
            // posted to the main thread like the item handlers' callbacks.
            AndroidSchedulers.mainThread().createWorker().schedule(() -> manager.notifyFailure(feed));
        }

        @Override
        public void onNext(Object token) {
            String accessToken = (String) token;
            loadItems(accessToken);
        }

        public void loadItems(String accessToken) {
            Observable<PublisherResponse> observable = FleaClient.getInstance().doLoadPublisherItems(accessToken, feed);
            Log.main.debug("requestUpdate publisherFeed=" + feed + ";Thread=" + Thread.currentThread(), new Object[0]);
            // Subscribes only when the client returned an observable. The response and error
            // handlers then run on the main thread.
            if (observable != null) {
                observable.observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new ResponseHandler(this), new ErrorHandler(this));
            }
        }
    }

    static class ResponseHandler implements Action1<Object> {

        final ItemsSubscriber parent;

        ResponseHandler(ItemsSubscriber parent) {
            this.parent = parent;
        }

        @Override
        public void call(Object obj) {
            handleResponse((PublisherResponse) obj);
        }

        /**
         * Filters first, so validity is judged on the filtered list. Only a valid response is
         * persisted and delivered, but success is reported either way.
         */
        public void handleResponse(PublisherResponse response) {
            parent.manager.filterResponse(response);
            Log.main.debug("PublisherResponse response=" + response + ";Thread=" + Thread.currentThread(), new Object[0]);
            if (response.isValid()) {
                parent.manager.persister.put(parent.feed, response);
                parent.manager.notifyResponse(parent.feed, response);
            }
            parent.manager.notifySuccess(parent.feed);
        }
    }

    static class ErrorHandler implements Action1<Throwable> {

        final ItemsSubscriber parent;

        ErrorHandler(ItemsSubscriber parent) {
            this.parent = parent;
        }

        @Override
        public void call(Throwable throwable) {
            handleError(throwable);
        }

        public void handleError(Throwable throwable) {
            throwable.printStackTrace();
            parent.manager.notifyFailure(parent.feed);
        }
    }

    static class ImageAspectComparator implements Comparator {
        final PublisherManager manager;
        final float targetRatio;

        ImageAspectComparator(PublisherManager manager, float ratio) {
            this.manager = manager;
            this.targetRatio = ratio;
        }

        @Override
        public int compare(Object img1, Object img2) {
            return compareAspect((Image) img1, (Image) img2);
        }

        /**
         * Orders images by the absolute difference between their width/height ratio and the
         * target. With a target of 1.5, an 800x600 image (1.33, diff 0.17) sorts before a 1600x900
         * image (1.78, diff 0.28).
         */
        public int compareAspect(Image image1, Image image2) {
            float diff1 = Math.abs(((float) image1.width) / image1.height - targetRatio);
            float diff2 = Math.abs(((float) image2.width) / image2.height - targetRatio);
            if (diff1 > diff2) {
                return 1;
            } else if (diff1 < diff2) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    static class ImageWidthComparator implements Comparator {
        final PublisherManager manager;

        ImageWidthComparator(PublisherManager manager) {
            this.manager = manager;
        }

        @Override
        public int compare(Object img1, Object img2) {
            return compareWidth((Image) img1, (Image) img2);
        }

        /**
         * Descending by width, so the widest image comes first.
         */
        public int compareWidth(Image image1, Image image2) {
            if (image1.width > image2.width) {
                return -1;
            } else if (image1.width < image2.width) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
