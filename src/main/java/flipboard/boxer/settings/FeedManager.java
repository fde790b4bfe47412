/*
 * Keeps the last fetched feed and sports responses on disk and decides when they must be fetched
 * again. A single shared instance holds the persister, an in-flight flag, the observer list and
 * the metadata of the last successful fetch. requestUpdate refreshes topics when they are not
 * loaded or are a week old, and starts a feed fetch when the cache is missing, older than 30
 * minutes or was built for a different topic or subtopic selection. Results flow through
 * FeedDataSubscriber, which installs the new metadata, notifies observers and persists the data.
 * FetchDoneAction then clears the in-flight flag.
 */
package flipboard.boxer.settings;

import android.util.Log;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.model.FeedResponse;
import flipboard.boxer.model.SportsResponse;
import flipboard.boxer.model.TopicsResponse;
import flipboard.boxer.network.FleaClient;
import flipboard.boxer.network.FleaClient.FeedData;
import flipboard.toolbox.persist.Persister;
import flipboard.toolbox.rx.ObserverAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 保留feed数据，以防不必要的网络请求
 */
public class FeedManager {

    /**
     * Created lazily by getInstance with no locking, so the first call should come from one
     * thread.
     */
    private static FeedManager instance;
    /**
     * Shared store that holds the entries keyed "feed", "sports" and "feed_meta".
     */
    Persister persister;
    /**
     * True while a feed fetch is running. requestUpdate sets it with compareAndSet and
     * FetchDoneAction clears it, so a second call during a fetch is logged and ignored instead of
     * starting a duplicate request.
     */
    AtomicBoolean fetching = new AtomicBoolean();
    List<FeedObserver> observers = new ArrayList<>();
    /**
     * Describes the last successful fetch: its time, the time before it, and the topic and
     * subtopic id lists it was made with. It is only replaced when a fetch succeeds.
     */
    FeedFetchMeta fetchMeta;
    /**
     * Time the last topics request was issued, in epoch millis. It is written to preferences only
     * when a topics response is handled.
     */
    long lastTopicsUpdate;

    private FeedManager() {
        persister = BoxerApplication.instance.persister;
        lastTopicsUpdate = BoxerApplication.instance.getPreferences().getLong("LAST_UPDATE_TOPICS_KEY", 0);

        // Persisted metadata wins. Preferences are only the fallback when nothing was persisted
        // yet.
        FeedFetchMeta meta = persister.get("feed_meta", FeedFetchMeta.class);

        if (meta == null) {
            // 没有持久化的元数据时，从偏好设置中读取
            meta = new FeedFetchMeta(this);
            meta.refreshedAt = BoxerApplication.instance.getPreferences().getLong("REFRESHED_AT_PREFERENCE_KEY", 0);
            meta.previousRefreshedAt = BoxerApplication.instance.getPreferences().getLong("PREVIOUS_REFRESHED_AT_PREFERENCE_KEY", 0);
            // Empty lists keep the equals checks in shouldRefreshFeed from seeing null. Any
            // non-empty current selection then counts as changed.
            meta.topics = Collections.emptyList();
            meta.feeds = Collections.emptyList();
        }

        fetchMeta = meta;
    }

    public static FeedManager getInstance() {
        if (instance == null) {
            instance = new FeedManager();
        }
        return instance;
    }

    public void addObserver(FeedObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(FeedObserver observer) {
        observers.remove(observer);
    }

    /**
     * True when subtopics are not loaded, or when more than 7 days (604,800,000 ms) have passed.
     * On a first run lastTopicsUpdate is 0, so the time test always passes.
     */
    public boolean shouldUpdateTopics() {
        return !TopicManager.getInstance().isSubtopicsLoaded() || System.currentTimeMillis() - lastTopicsUpdate > TimeUnit.DAYS.toMillis(7);
    }

    /**
     * A missing or invalid cache always refreshes. Otherwise a refresh 31 minutes ago is stale.
     * List.equals is order-sensitive, so reordering the same topics also counts as a change.
     */
    public boolean shouldRefreshFeed() {
        if (hasCachedFeed()) {
            boolean stale = System.currentTimeMillis() - fetchMeta.refreshedAt > TimeUnit.MINUTES.toMillis(30);
            boolean changedTopics = !fetchMeta.topics.equals(TopicManager.getInstance().getOrderedTopicIds());
            boolean changedUsed = !fetchMeta.feeds.equals(TopicManager.getInstance().getAllSelectedSubtopicIds());
            return (stale || changedTopics || changedUsed);
        } else {
            return true;
        }
    }

    public boolean hasCachedFeed() {
        FeedResponse response = persister.get("feed", FeedResponse.class);
        return response != null && response.isValid();
    }

    public void clearCache() {
        persister.remove("feed");
        persister.remove("sports");
    }

    /**
     * A missing or invalid feed also drops the sports entry, so a stale sports response is never
     * served without its feed.
     */
    public FeedResponse getValidFeed() {
        FeedResponse response = persister.get("feed", FeedResponse.class);
        if (response != null && response.isValid()) {
            return response;
        }
        clearCache();
        return null;
    }

    public SportsResponse getSports() {
        return persister.get("sports", SportsResponse.class);
    }

    public boolean requestUpdate() {
        return requestUpdate(false);
    }

    /**
     * Returns true only when a new feed fetch was started. A topics update may start even when the
     * method returns false, and being offline returns false without doing anything.
     */
    public boolean requestUpdate(boolean force) {
        if (BoxerApplication.instance.isOnline()) {
            if (shouldUpdateTopics()) {
                FleaClient.getInstance().updateTopics()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new TopicsSubscriber(this));

                // Stamped when the request is issued, not when it succeeds, so a failed topics
                // request still defers the next one by a week unless subtopics are not loaded.
                lastTopicsUpdate = System.currentTimeMillis();
            }

            if (force || shouldRefreshFeed()) {
                if (!fetching.compareAndSet(false, true)) {
                    Log.w("boxer", "requestUpdate called when update was already in progress, ignoring");
                } else {
                    // The new metadata is installed only by FeedDataSubscriber on success. After a
                    // failure, fetchMeta keeps the old values and the next requestUpdate still
                    // sees a refresh as due.
                    FeedFetchMeta meta = new FeedFetchMeta(this);
                    meta.refreshedAt = System.currentTimeMillis();
                    // The previous refresh time becomes the boundary ReadStateManager uses to mark
                    // items created after it as NEW.
                    meta.previousRefreshedAt = fetchMeta.refreshedAt;
                    meta.topics = TopicManager.getInstance().getOrderedTopicIds();
                    meta.feeds = TopicManager.getInstance().getAllSelectedSubtopicIds();

                    // FetchDoneAction runs after either success or error, so the fetching flag is
                    // reset in both cases.
                    FleaClient.getInstance().loadAndValidateFeed(meta.topics, meta.feeds)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doAfterTerminate(new FetchDoneAction(this))
                        .subscribe(new FeedDataSubscriber(this, meta));

                    // Observers hear of the start only after the subscription is in place.
                    for (FeedObserver observer : observers) {
                        observer.onFetchStarted();
                    }

                    return true;
                }
            }
        }
        return false;
    }

    public long getPreviousRefreshTime() {
        return fetchMeta.previousRefreshedAt;
    }

    public interface FeedObserver {
        void onFetchStarted();

        void onFeedUpdated(FeedResponse result, SportsResponse sportsResult);

        void onFetchFinished(boolean success);
    }

    public static class TopicsUpdateEvent {
    }

    static class TopicsSubscriber extends ObserverAdapter<Object> {
        final FeedManager manager;

        TopicsSubscriber(FeedManager manager) {
            this.manager = manager;
        }

        @Override
        public void onNext(Object obj) {
            handleTopics((TopicsResponse) obj);
        }

        /**
         * Persists the time the request was issued, as held in manager.lastTopicsUpdate, not the
         * time the response arrived.
         */
        public void handleTopics(TopicsResponse topics) {
            TopicManager.getInstance().updateSubtopics(topics);
            BoxerApplication.instance.eventBus.post(new TopicsUpdateEvent());
            // 持久化此时间戳
            BoxerApplication.instance.getPreferences().edit()
                    .putLong("LAST_UPDATE_TOPICS_KEY", manager.lastTopicsUpdate)
                    .apply();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            e.printStackTrace();
        }
    }

    static class FeedFetchMeta {
        final FeedManager owner;
        long refreshedAt;
        long previousRefreshedAt;
        List<String> topics;
        List<String> feeds;

        FeedFetchMeta(FeedManager owner) {
            this.owner = owner;
        }
    }

    static class FeedDataSubscriber extends ObserverAdapter<Object> {
        final FeedManager manager;
        final FeedFetchMeta meta;

        FeedDataSubscriber(FeedManager manager, FeedFetchMeta meta) {
            this.manager = manager;
            this.meta = meta;
        }

        @Override
        public void onNext(Object obj) {
            handleFeedData((FeedData) obj);
        }

        /**
         * Failure only reports onFetchFinished(false). fetchMeta and the cached feed stay as they
         * were.
         */
        @Override
        public void onError(Throwable e) {
            for (FeedObserver observer : manager.observers) {
                observer.onFetchFinished(false);
            }
        }

        /**
         * The steps run in order: install and persist the metadata, report success, sort the feed
         * by the user's topic order, hand it to observers, then persist it. Observers therefore
         * see the sorted feed. A null sports result removes the old sports entry so it cannot pair
         * with the new feed.
         */
        public void handleFeedData(FeedData data) {
            FeedResponse response = data.feedResponse;
            SportsResponse sportsResult = data.sportsResponse;

            manager.fetchMeta = meta;
            manager.persister.put("feed_meta", manager.fetchMeta);

            for (FeedObserver observer : manager.observers) {
                observer.onFetchFinished(true);
            }

            response.feed = TopicManager.getInstance().getTopicOrder().sortFeed(response.feed);

            for (FeedObserver observer : manager.observers) {
                observer.onFeedUpdated(response, sportsResult);
            }

            manager.persister.put("feed", response);
            if (sportsResult != null) {
                manager.persister.put("sports", sportsResult);
            } else {
                manager.persister.remove("sports");
            }
        }
    }

    /**
     * Resets the in-flight flag once the feed stream terminates. If the flag was already false, it
     * logs an error rather than failing.
     */
    static class FetchDoneAction implements Action0 {
        final FeedManager manager;

        FetchDoneAction(FeedManager manager) {
            this.manager = manager;
        }

        @Override
        public void call() {
            if (!manager.fetching.compareAndSet(true, false)) {
                Log.e("boxer", "Done fetching, but according to our boolean we weren't fetching at all");
            } else {
                Log.d("boxer", "Done updating feed");
            }
        }
    }
}
