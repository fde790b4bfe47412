/*
 * Holds one user's state in memory and in the local database: followed sections in
 * table-of-contents order, hidden sections, accounts, magazines, mutes and the synced UserState.
 * Edits go through applyChangeWithDelay under stateLock: the StateMutation runs, a pending
 * UserState is built from userState plus the sections list, and scheduleSync arms a timer that
 * uploads it with putUserStateObservable. Downloads run the other way: syncUserStateWithCallback
 * and refreshUserInfo fetch the server's state, and applyRemoteState rebuilds the sections from it
 * with applyingRemoteState set, so that rebuild queues no upload. Changes are announced on
 * scopeEvents, and sync progress through setSyncStatus.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.boards.BoardActions;

import com.flipboard.data.models.ValidSectionLink;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.reflect.TypeToken;

import flipboard.io.Favorites;
import flipboard.io.FeedItemCache;
import flipboard.model.Ad;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Logger;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import ads.CrashReporter;
import ads.OnboardingStore;
import ads.PerfTracer;
import ads.SignInManager;
import helpers.ValueCallback;

import okhttp3.ResponseBody;

import io.reactivex.rxjava3.core.Observable;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.json.JsonHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.notify.FcmRegistrar;

import app.rx.EnumEventBus;
import app.rx.EventBus;
import app.rx.LoggingDisposableObserver;

import retrofit2.Response;

import com.flipboard.util.Observer;
import app.util2.StringFormatter;
import app.util2.ViewPool;


/**
 * Observers added here, such as the one-shot sync callbacks, receive each SyncStatus from
 * setSyncStatus through notifyObservers.
 */
public class SocialService extends com.flipboard.util.Observable<SocialService, SocialService.SyncStatus, Object> {
    /**
     * Within this class setSyncStatus only receives STARTED, FAILED or SUCCEEDED. STARTED makes
     * syncUserStateWithCallback skip a new download, and FAILED or SUCCEEDED end a sync and drop
     * the one-shot callbacks.
     */
    public static enum SyncStatus {
        SYNC_STARTED,
        SYNC_FAILED,
        SYNC_SUCCEEDED,
        SYNC_NOT_REQUIRED
    }
    /**
     * run executes under stateLock inside applyChangeWithDelay. Returning false stops the upload
     * from being queued, but nothing that run already changed is undone.
     */
    public interface StateMutation {
        /**
         * Apply the mutation on the userState
         * @return false if the change should be cancelled
         */
        boolean run();
    }
    public final static EventBus<UserScope> scopeEvents = new EventBus<>();
    /**
     * eventBus and sectionPositionBus name the same instance as scopeEvents, so a post through any
     * of the three reaches the subscribers of all of them.
     */
    public final static EventBus<UserScope> eventBus = scopeEvents;
    public final static EventBus<UserScope> sectionPositionBus = scopeEvents;
    public final static Logger logger = Logger.get("service");

    /** What happened to an item the user acted on: {@link ItemUpdated} or {@link ItemRemoved}. */
    public final EventBus<Object> itemEvents = new EventBus<>();

    /** The item with this id changed on the server (such as its like); update holds it as it is now. */
    public static class ItemUpdated {
        public final String itemId;
        public final FeedItem update;

        public ItemUpdated(String itemId, FeedItem update) {
            this.itemId = itemId;
            this.update = update;
        }
    }

    /** The item with this id is gone from the user's feeds (hidden or flagged). */
    public static class ItemRemoved {
        public final String itemId;

        public ItemRemoved(String itemId) {
            this.itemId = itemId;
        }
    }

    /**
     * The cover stories section. It is kept at index 0 with position 0, is left out of every
     * uploaded table of contents, and is refused by removeSection.
     */
    Section coverStories;

    /**
     * Null until it is read from the userstate row or adopted from the server. StateMutations edit
     * it in place, and a successful upload replaces it with the state that was sent.
     */
    UserState userState;
    final FlipboardManager database = FlipboardManager.getInstance();
    /**
     * The snapshot waiting for upload. Each applyChangeWithDelay call rebuilds it, and the sync
     * timer or resyncIfNeeded takes it under stateLock and sets it back to null. While it is set,
     * refreshUserInfo and downloads are refused.
     */
    public UserState pendingStateRequest;
    /**
     * Milliseconds when a change was last queued, or 0 when none waits. The database keeps it in
     * whole seconds, so loadUserState multiplies it by 1000.
     */
    long syncNeededTime;
    /**
     * The armed upload timer. It is only read or replaced under stateLock, and a firing task acts
     * only if it is still this one.
     */
    TimerTask syncTimerTask;
    /**
     * True while applyRemoteState rebuilds the sections, so the removals and additions it makes
     * return from applyChangeWithDelay before anything is queued.
     */
    private boolean applyingRemoteState;
    /**
     * Recycles the MutedAuthor probe that isItemMuted fills for each check. When acquire gives
     * null, a new probe is made and later released into the pool.
     */
    private ViewPool<Class> muteAuthorPool = new ViewPool<Class>(1, 3);
    /**
     * Set when refreshUserInfo starts a fetch; shouldRefreshFetch waits 120000 ms (two minutes)
     * after it.
     */
    private long lastFetchTime;
    /**
     * Milliseconds of the last cover stories refresh, stored as seconds in the lastRefresh column.
     */
    long lastRefreshTime;
    /**
     * The user's own magazines. Null means not loaded; getMagazinesOrNull and
     * findMagazineByTargetOrFetch answer that by starting fetchMagazines.
     */
    List<Magazine> magazines;
    public int unreadNotificationCount;
    public String uid;
    /**
     * When true, applyChangeWithDelay queues uploads even for a local user or a user without a
     * uid.
     */
    public boolean syncDeferred = false;
    public final EventBus<SyncStatus> syncStatusListeners = new EventBus<>();
    /**
     * Set once createDefaultSections has made the home, activity, content and social sections;
     * until then the getters create them lazily.
     */
    private boolean homeSectionsReady = false;
    private Section homeSection;
    private Section activitySection;
    private Section contentSection;
    private Section socialSection;
    public List<Section> sections = new CopyOnWriteArrayList<>();
    /**
     * Sections known to the app but not followed. findSection also searches here, and the
     * getOrCreate methods store new sections here, so a second lookup returns the same object.
     */
    private final List<Section> hiddenSections = new CopyOnWriteArrayList<>();
    /**
     * Synchronized because refreshBlockedUsers refills it on an io thread while isBlocked reads
     * it.
     */
    private final Set<String> blockedUserIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Set before the blocked-users request starts, so further isBlocked calls do not start more
     * requests. A failed request leaves it set.
     */
    private volatile boolean blockedUsersLoaded;
    /**
     * Accounts keyed by Account.getKey(); updateServices matches these keys against service:userid
     * strings built from the server's services.
     */
    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>(30);
    /**
     * Guards pendingStateRequest, syncNeededTime and syncTimerTask, and serializes StateMutations.
     * As a Java monitor it is reentrant, so a mutation may call applyChange again on the same
     * thread.
     */
    final Object stateLock = new Object();
    /**
     * Magazines the user contributes to but does not own; null until they are loaded from the
     * database or fetched.
     */
    List<Magazine> contributorMagazines;
    /**
     * Number of requests still running in fetchMagazines. It is set to 2 when both start and is
     * decremented as each ends, so a new fetch starts only at 0.
     */
    AtomicInteger magazineFetchCount = new AtomicInteger();
    public boolean privateProfile;
    public boolean apEligible;
    public boolean apEnabled;
    private SharedPreferences preferences = FlipboardManager.getInstance().getPrefs();
    public final EnumEventBus<FeedbackEvent, FeedbackReason> feedbackEvents = new EnumEventBus<FeedbackEvent, FeedbackReason>();
    public final EnumEventBus<HideEvent, HideEvent.HideType> hideEvents = new EnumEventBus<HideEvent, HideEvent.HideType>();
    private RecommendedBoards recommendedBoards;
    /**
     * The last status given to setSyncStatus; STARTED blocks a second download.
     */
    private SyncStatus syncStatus;
    /**
     * One-shot observers from addSyncCallback. setSyncStatus unregisters and clears them when a
     * sync ends, and access is guarded by this list's own monitor.
     */
    private final ArrayList<Observer<SocialService, SyncStatus, Object>> syncCallbacks = new ArrayList<Observer<SocialService, SyncStatus, Object>>();

    /**
     * Loads everything for uid in dependency order. The userstate row exists before its state is
     * read, and accounts are loaded before sections because loadSections drops service sections
     * whose account is gone. A uid that is null or "0" skips the userstate steps through hasUid.
     */
    public SocialService(String uid) {
        if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
            FirebaseCrashlytics.getInstance().setUserId(uid);
        } else if(!TextUtils.isEmpty(this.uid) && !this.uid.equals("0")) {
            FirebaseCrashlytics.getInstance().setUserId("");
        }
        this.uid = uid;
        loadUserStateRow();
        loadUserState();
        loadAccounts();
        loadMagazinesAsync(true);
        loadSections();
        // With no stored state the status starts at SYNC_FAILED, which still lets
        // syncUserStateWithCallback start a download, since it only skips while the status is
        // STARTED.
        this.syncStatus = hasUserState() ? SyncStatus.SYNC_SUCCEEDED : SyncStatus.SYNC_FAILED;
        // The home and notification sections are only made here for a user with a Flipboard
        // account; otherwise the getters create them on first use once a uid is set.
        if (!isAccountMissing()) {
            createDefaultSections();
        }
        SharedPreferences prefs = database.getPrefs();
        // The preference flag is set before the cleanup is queued, so clearOldItemStorage is
        // requested at most once per preferences store.
        if (!prefs.getBoolean("has_cleared_old_item_storage", false)) {
            prefs.edit().putBoolean("has_cleared_old_item_storage", true).apply();
            FlipboardManager.getInstance().subscribeRunnable(new Runnable() {
                public void run() {
                    clearOldItemStorage();
                }
            });
        }
    }

    /**
     * Inserts a section into the followed list, stores its row, logs a subscribe event when
     * following, and announces the change. A section that isSameAs one already followed is not
     * added; that existing object is returned instead, and callers such as applyRemoteState
     * compare the result by identity to tell whether anything was added.
     */
    private Section addSectionInternal(Section section, final int insertAtIndex, final boolean updateSectionPositions, final boolean following, final boolean notifyUsers, final String location, final String partnerId, final String method, final boolean withMethod) {
        logger.debug("requesting addSection for section %s, for index %d", new Object[]{section.getTitle(), Integer.valueOf(insertAtIndex)});
        // The duplicate check runs before any state change, and isSameAs decides, so a new object
        // for an already followed feed returns the followed one.
        Iterator it = this.sections.iterator();
        while (it.hasNext()) {
            Section existingSection = (Section) it.next();
            if (existingSection.isSameAs(section)) {
                return existingSection;
            }
        }
        applyChange(new StateMutation() {
            public boolean run() {
                int index;
                // Index rules: cover stories go to 0. For any other section, -2 appends, and any
                // other value at or below 0 means 1, just after cover stories; the result is then
                // capped at the list size. With 5 sections, -1 gives 1, -2 gives 5 and 9 gives 5.
                if (section == coverStories) {
                    index = 0;
                } else {
                    index = insertAtIndex;
                    if (index <= 0) {
                        if (index == -2) {
                            index = sections.size();
                        } else {
                            index = 1;
                        }
                    }
                    // Only non-cover sections are flagged as in the table of contents;
                    // loadSections likewise leaves cover stories unflagged.
                    section.setInToc(true);
                }
                // Cover stories (index 0) may still be on their way; a section never lands past the end.
                index = Math.min(index, sections.size());
                sections.add(index, section);
                section.setPosition(index);
                return true;
            }
        });
        // The row insert follows the in-memory change. The id that insert returns is stored on the
        // section, and a negative id skips both the subscribe event and the log line.
        this.database.queryTableInternal("sections", true, new DatabaseHandler() {
            protected void execute() {
                ContentValues cv = new ContentValues();
                cv.put("uid", uid);
                cv.put("pos", Integer.valueOf(section.getPosition()));
                cv.put("descriptor", JsonHelper.serialize(section.getTocSection()));
                section.setId(insert(cv));
                if (section.getId() >= 0) {
                    if (following) {
                        UsageEvent usg = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        usg.set(UsageEvent.CommonEventData.section_id, PerfTracer.sanitize(section.getRemoteId()));
                        // With withMethod set, the method passes through PerfTracer.sanitize like
                        // the section id; otherwise it is recorded as given.
                        usg.set(UsageEvent.CommonEventData.method, withMethod ? PerfTracer.sanitize(method) : method);
                        usg.set(UsageEvent.CommonEventData.nav_from, location);
                        usg.set(UsageEvent.CommonEventData.type, section.getFeedType());
                        if (section.getAdId() > 0) {
                            usg.set(UsageEvent.CommonEventData.ad_id, Integer.valueOf(section.getAdId()));
                        }
                        usg.set(UsageEvent.CommonEventData.ad_type, section.getAdType());
                        usg.set(UsageEvent.CommonEventData.referring_section_id, section.getReferringSectionId());
                        usg.submit(true);

                        AdRuntime.reportFollow(partnerId, null, false, false);
                    }
                    logger.info("just inserted section %s gets ID: %d: %s", section.getRemoteId(), section.getId(), section.getMeta());
                }
            }
        });
        // Items the section already holds are cached, and listeners learn that the follow state
        // changed before the sections-changed event below.
        FeedItemCache.saveItems(section, true);
        scopeEvents.post(new FollowingChangedEvent(this, section));
        // updateSectionPositions renumbers the whole list and posts SectionsChangedEvent itself
        // when anything moved or notifyUsers is set. Without renumbering, the event is posted only
        // when notifyUsers is set.
        if (updateSectionPositions) {
            updateSectionPositions(this.sections, notifyUsers);
        } else if (notifyUsers) {
            scopeEvents.post(new SectionsChangedEvent(this));
        }
        // An immediate item fetch happens only for a notified addition of an empty,
        // non-cover-stories section by a user with a uid.
        if (notifyUsers && !section.hasItems() && !section.isCoverStories() && hasUid()) {
            FlipboardManager.getInstance().refreshSections(Collections.singletonList(section));
        }
        return section;
    }

    /**
     * Replaces any armed upload timer with one that fires after delay ms, so bursts of changes
     * collapse. Three changes one second apart with the 5000 ms default upload once, about 5 s
     * after the last change. Nothing is armed when no pending state exists.
     */
    private void scheduleSync(long delay) {
        synchronized (this.stateLock) {
            TimerTask prevSyncTimerTask = this.syncTimerTask;
            if (prevSyncTimerTask != null) {
                prevSyncTimerTask.cancel();
            }
            if (this.pendingStateRequest != null) {
                this.syncTimerTask = new TimerTask() {
                    public void run() {
                        // If the device is offline when the timer fires, nothing happens and
                        // pendingStateRequest stays set for resyncIfNeeded or a later change to
                        // send.
                        if ((FlipboardManager.getInstance().getNetworkManager().isConnected())) {
                            synchronized (SocialService.this.stateLock) {
                                // A task cancelled after it began running still reaches this
                                // point; the identity check lets only the latest timer take and
                                // clear the pending state.
                                if (this == SocialService.this.syncTimerTask) {
                                    SocialService.this.syncTimerTask = null;
                                    UserState state = SocialService.this.pendingStateRequest;
                                    SocialService.this.pendingStateRequest = null;
                                    SocialService.this.syncNeededTime = 0;
                                    SocialService.this.putUserStateRemote(state);
                                }
                            }
                        }
                    }
                };
                this.database.getTimer().schedule(this.syncTimerTask, delay);
            }
        }
    }

    /**
     * Bridge that followSectionAsync calls on its background thread; it reorders the arguments for
     * followSection.
     */
    private Section followAndAddSection(boolean updateSectionPositions, boolean notifyUsers, String location, String partnerId, Ad ad, String method, Section section) {
        return followSection(section, updateSectionPositions, notifyUsers, location, partnerId, ad, method);
    }

    /**
     * Callers may pass no callback; the followed section is then dropped.
     */
    private static void notifySectionResult(Function1<Section, Unit> callback, Section updatedSection) {
        if (callback != null) {
            callback.invoke(updatedSection);
        }
    }

    /**
     * Ensures a userstate row exists for this uid, so the update-only writes in refreshLastUpdate
     * and applyChangeWithDelay have a row to match.
     */
    private void loadUserStateRow() {
        if (hasUid()) {
            this.database.queryTableInternal("userstate", true, new DatabaseHandler() {
                protected void execute() {
                    query("select uid from userstate where uid = ?", uid);
                    if (!cursor.moveToNext()) {
                        ContentValues cv = new ContentValues();
                        cv.put("uid", uid);
                        insert(cv);
                        logger.info("created userstate for uid=%s", uid);
                    }
                }
            });
        }
    }

    /**
     * Reads the stored state blob, the pending-upload time and the last refresh time for this uid.
     * When a stored state exists, push settings are applied from it.
     */
    private void loadUserState() {
        if (hasUid()) {
            this.database.queryTableInternal("userstate", true, new DatabaseHandler() {
                protected void execute() {
                    query("SELECT * FROM userstate where uid = ?", uid);
                    if (cursor.moveToNext()) {
                        logger.info("cursor count: %d", cursor.getCount());
                        byte[] blob = getBlob("state");
                        if (blob != null) {
                            userState = JsonHelper.deserialize(blob, UserState.class);
                        }
                        // A nonzero syncNeeded means a change was queued but not uploaded before
                        // the row was written. applyChange(null) rebuilds the pending state from
                        // the loaded data and rearms the upload. A stored 42 becomes 42000 ms.
                        syncNeededTime = getLong("syncNeeded") * 1000;
                        if (syncNeededTime > 0) {
                            applyChange(null);
                        }
                        lastRefreshTime = getLong("lastRefresh") * 1000;
                        logger.info("last refresh: %s", new Date(lastRefreshTime));
                        return;
                    }
                }
            });
            // Push settings are applied only when a stored state was found; without one, this uid
            // waits for a download.
            if (this.userState != null) {
                logger.info("Revision %d", new Object[]{this.userState.getRevision()});
                this.database.applyPushSettings(this);
                return;
            }
            logger.info("No existing user state for: %s", this.uid);
        }
    }

    /**
     * Looks up an exact remote id in a fixed order: home, activity and content sections (creating
     * them if needed), then followed sections, then hidden sections, then Favorites. The first
     * match wins, and a null id gives null.
     */
    private Section findSectionById(String sectionIdentifier) {
        if (sectionIdentifier != null) {
            Section section = getHomeSection();
            if (section != null && sectionIdentifier.equals(section.getRemoteId())) {
                return section;
            }
            Section activitySection = getActivitySection();
            if (activitySection != null && sectionIdentifier.equals(activitySection.getRemoteId())) {
                return activitySection;
            }
            // This call creates the default sections when they are missing, so any lookup by a
            // user with a uid builds them.
            Section contentSection = getContentSectionOrCreate();
            if (contentSection != null && sectionIdentifier.equals(contentSection.getRemoteId())) {
                return contentSection;
            }
            Iterator<Section> it = this.sections.iterator();
            while (it.hasNext()) {
                Section s = it.next();
                if(sectionIdentifier.equals(s.getRemoteId())) {
                    return s;
                }
            }
            Iterator<Section> it2 = this.hiddenSections.iterator();
            while (it2.hasNext()) {
                section = it2.next();
                if (sectionIdentifier.equals(section.getRemoteId())) {
                    return section;
                }
            }
            // Favorites is the last resort, reached only after both section lists miss.
            return Favorites.findSectionById(sectionIdentifier);
        }
        return null;
    }

    private UserService findUserService(String service) {
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = this.accounts.get(i);
            if (account != null) {
                UserService userService = account.getUserService();
                if (!(userService == null || userService.getService() == null || !userService.getService().equalsIgnoreCase(service))) {
                    return userService;
                }
            }
        }
        return null;
    }

    /**
     * Calls back for every service section of that service, followed sections first and hidden
     * ones after.
     */
    private void collectSectionsByService(String service, ValueCallback<Section> callback) {
        Iterator<Section> it = this.sections.iterator();
        while (it.hasNext()) {
            Section section = it.next();
            if (section.isServiceSection() && service.equals(section.getService())) {
                callback.onValue(section);
            }
        }
        it = this.hiddenSections.iterator();
        while (it.hasNext()) {
            Section section = it.next();
            if (section.isServiceSection() && service.equals(section.getService())) {
                callback.onValue(section);
            }
        }
    }

    /**
     * Unfollows a section. The mutation drops it from the list, clears its TOC flag and, with
     * notifyUsers, logs an unsubscribe event. Only if that succeeded are its row and cached items
     * deleted, positions or listeners updated, and its id reset to 0. Returns false for cover
     * stories and for sections not in the list.
     */
    private boolean removeSection(final Section section, final boolean updateSectionPositions, final boolean notifyUsers, final String location, final String method) {
        if (section == this.coverStories) {
            return false;
        }
        boolean removed = applyChange(new StateMutation() {
            public boolean run() {
                // indexOf compares with Section.equals. A section that is not found logs an error
                // and returns false, which applyChange passes back as the result.
                int position = sections.indexOf(section);
                if (position < 0) {
                    logger.error("failed to find section for deleting: %s", section.getRemoteId());
                    return false;
                }
                sections.remove(position);
                section.setInToc(false);
                logger.debug("removed section: %s", section);
                if (notifyUsers) {
                    UsageEvent usg = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                    usg.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                    usg.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId());
                    usg.set(UsageEvent.CommonEventData.nav_from, location);
                    usg.set(UsageEvent.CommonEventData.type, section.getFeedType());
                    if (section.getAdId() > 0) {
                        usg.set(UsageEvent.CommonEventData.ad_id, Integer.valueOf(section.getAdId()));
                    }
                    usg.set(UsageEvent.CommonEventData.ad_type, section.getAdType());
                    usg.set(UsageEvent.CommonEventData.referring_section_id, section.getReferringSectionId());
                    if (method != null) {
                        usg.set(UsageEvent.CommonEventData.method, method);
                    }
                    usg.submit();
                }
                return true;
            }
        });
        if (removed) {
            this.database.queryTableInternal("sections", true, new DatabaseHandler() {
                protected void execute() {
                    delete("id = ?", new String[]{String.valueOf(section.getId())});
                }
            });
            FeedItemCache.evictSection(section);
            // Without renumbering, only SectionsChangedEvent is posted, and the positions of later
            // sections keep their gap.
            if (updateSectionPositions) {
                updateSectionPositions(this.sections, true);
            } else {
                scopeEvents.post(new SectionsChangedEvent(this));
            }
            section.setId(0);
            scopeEvents.post(new FollowingChangedEvent(this, section));
            scopeEvents.post(new SectionRemovedEvent(this, section));
        }
        return removed;
    }

    /**
     * Builds the four local-only sections, which are kept outside the followed list. Each call
     * replaces all four with new objects, and homeSectionsReady stops the getters from calling it
     * again.
     */
    private void createDefaultSections() {
        this.homeSection = new Section(Section.HOME_REMOTE_ID, null, null, "flipboard", null, false);
        this.homeSection.setLocalOnly(true);
        this.activitySection = new Section("auth/flipboard/curator/notifications/tab/activity", null, null, "flipboard", null, false);
        this.activitySection.setLocalOnly(true);
        this.contentSection = new Section("auth/flipboard/curator/notifications/tab/content", null, null, "flipboard", null, false);
        this.contentSection.setLocalOnly(true);
        this.socialSection = new Section("auth/flipboard/curator/notifications/tab/social", null, null, "flipboard", null, false);
        this.socialSection.setLocalOnly(true);
        this.homeSectionsReady = true;
    }

    /**
     * Starts the upload and only logs its outcome; status updates come from the hooks in
     * putUserStateObservable.
     */
    private void putUserStateRemote(UserState state) {
        putUserStateObservable(state).subscribe(new LoggingDisposableObserver());
    }

    /**
     * Only the Flipboard account sets or clears the username key in crash reports.
     */
    private void updateCrashlyticsAccount(Account account) {
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", account.getUsername());
        }
    }

    private void clearCrashlyticsAccount(Account account) {
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", "");
        }
    }

    /** Whether the item's author or source domain is muted (with followExternalCanonicals, also through the item it refers to). */
    public boolean isMuted(FeedItem item, boolean followExternalCanonicals) {
        return isItemMuted(item, followExternalCanonicals);
    }

    /**
     * Checks in order: the item's source URL among hidden URLs; then, only with
     * followExternalCanonicals, the item's own author, the author of its author section link, and
     * its source domain. userState must be loaded; isItemHidden checks that before calling.
     */
    private boolean isItemMuted(FeedItem item, boolean followExternalCanonicals) {
        if (item.getSourceURL() != null && this.userState.isHiddenURL(item.getSourceURL())) {
            return true;
        }
        if (!followExternalCanonicals) {
            return false;
        }
        boolean domainMuted = false;
        boolean muted = true;
        // The pooled probe is overwritten field by field, so no values from an earlier check carry
        // into this one.
        UserState.MutedAuthor targetAuthor = this.muteAuthorPool.acquire(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
        if (targetAuthor == null) {
            targetAuthor = new UserState.MutedAuthor();
        }
        targetAuthor.authorID = item.getUserid();
        targetAuthor.authorUsername = item.getAuthorUsername();
        targetAuthor.authorDisplayName = item.getAuthorDisplayName();
        targetAuthor.serviceName = item.getService();
        // The probe is refilled from the author section link only when the item's own author is
        // not muted; a missing link skips straight to the domain check.
        if (!this.userState.isAuthorMuted(targetAuthor)) {
            FeedSectionLink link = item.getAuthorSectionLink();
            if (link != null) {
                targetAuthor.authorID = link.userID;
                targetAuthor.authorUsername = link.authorUsername;
                targetAuthor.authorDisplayName = link.authorDisplayName;
                targetAuthor.serviceName = link.service;
            }
            if (link == null || !this.userState.isAuthorMuted(targetAuthor)) {
                // The source domain is checked only when neither author matched, and only when the
                // state and its data are present.
                if (item.getSourceDomain() != null && this.userState.state != null && this.userState.state.data != null && this.userState.state.data.mutedSourceDomains.contains(item.getSourceDomain())) {
                    domainMuted = true;
                }
                muted = domainMuted;
            } else {
                muted = true;
            }
        }
        // Every path that acquired the probe returns it to the pool here, whether the item is
        // muted or not.
        this.muteAuthorPool.release(UserState.MutedAuthor.class, targetAuthor);
        return muted;
    }

    /** Fetches the items of all the user's sections again (after the content guide edition changed). */
    public void refreshContent() {
        FlipboardManager.getInstance().refreshSections(new ArrayList<>(sections));
    }

    /** The user's synced state (mutes, push settings, ...); null until it is loaded or created. */
    public UserState getUserState() {
        return this.userState;
    }

    /**
     * Matches on authorID alone, whereas isItemMuted passes a whole MutedAuthor to
     * UserState.isAuthorMuted. A null id or missing state data answers false.
     */
    public boolean isAuthorMuted(String authorID) {
        if (!(authorID == null || this.userState == null || this.userState.state == null || this.userState.state.data == null)) {
            Iterator it = this.userState.state.data.getMutedAuthors().iterator();
            while (it.hasNext()) {
                if (authorID.equals(((UserState.MutedAuthor) it.next()).authorID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps a local counter in preferences, moving one step per call in either direction, and
     * posts LocalCountsChangedEvent; updateLocalLikeCount does the same with its own key.
     */
    public void updateLocalFlipCount(boolean increment) {
        int count = this.preferences.getInt("local_flip_count", 0);
        if (increment) {
            count++;
        } else {
            count--;
        }
        this.preferences.edit().putInt("local_flip_count", count).apply();
        scopeEvents.post(new LocalCountsChangedEvent(this));
    }

    /** Whether the user hid the section of this service from the table of contents. */
    public boolean isSectionHidden(String serviceId) {
        // Matches by service, not by remote id, so one hidden section of a service marks that
        // service as hidden. A null serviceId never matches.
        for (Section section : hiddenSections) {
            if (serviceId != null && serviceId.equals(section.getService())) {
                return true;
            }
        }
        return false;
    }

    public void addHiddenSection(Section section) {
        this.hiddenSections.add(section);
    }

    public void removeHiddenSection(Section section) {
        this.hiddenSections.remove(section);
    }

    public boolean hasAccountForService(String service) {
        return findAccountByService(service) != null;
    }

    public void updateLocalLikeCount(boolean increment) {
        int count = this.preferences.getInt("local_like_count", 0);
        if (increment) {
            count++;
        } else {
            count--;
        }
        this.preferences.edit().putInt("local_like_count", count).apply();
        scopeEvents.post(new LocalCountsChangedEvent(this));
    }

    /**
     * The callback is both remembered and registered as an observer, so setSyncStatus can
     * unregister it when the next sync ends; it hears no later sync.
     */
    public void addSyncCallback(Observer<SocialService, SocialService.SyncStatus, Object> callback) {
        synchronized (this.syncCallbacks) {
            this.syncCallbacks.add(callback);
            addObserver(callback);
        }
    }

    /**
     * Only magazines can be owned. If magazines are not loaded yet, a fetch starts and the answer
     * is false until they arrive.
     */
    public boolean isSectionOwnedByUser(Section section) {
        if (!section.isMagazine()) {
            return false;
        }
        Magazine magazine = findMagazineByTargetOrFetch(section.getMeta().getMagazineTarget());
        return magazine != null && this.uid.equals(magazine.author.userid);
    }

    /**
     * Swaps in the magazine with the same target at the same index. When none matches, the list is
     * unchanged but MagazinesChangedEvent is still posted.
     */
    public void replaceMagazine(Magazine magazine) {
        int size = this.magazines.size();
        for (int i = 0; i < size; i++) {
            if (this.magazines.get(i).magazineTarget.equals(magazine.magazineTarget)) {
                this.magazines.remove(i);
                this.magazines.add(i, magazine);
                break;
            }
        }
        scopeEvents.post(new MagazinesChangedEvent(this));
    }

    /**
     * Whether the given {@link Section} is a magazine that we contribute to
     */
    public boolean isContributorSection(Section section) {
        if (this.contributorMagazines == null) {
            return false;
        }
        // The section id is compared in its "auth/" form, so "x" is looked up as "auth/x".
        String remoteId = section.getRemoteId();
        if (!remoteId.startsWith("auth/")) {
            remoteId = "auth/" + remoteId;
        }
        Iterator it = this.contributorMagazines.iterator();
        while (it.hasNext()) {
            Magazine mag = (Magazine) it.next();
            if (mag.remoteid.equals(remoteId)) {
                return true;
            }
        }
        return false;
    }

    /** When the cover stories were last refreshed (refreshLastUpdate), in milliseconds. */
    public long getLastRefreshTime() {
        return this.lastRefreshTime;
    }

    /**
     * Stores the time in whole seconds: 12345 ms is written as 12 and read back by loadUserState
     * as 12000.
     */
    public void refreshLastUpdate() {
        this.lastRefreshTime = System.currentTimeMillis();
        this.database.queryTableInternal("userstate", true, new DatabaseHandler() {
            protected void execute() {
                ContentValues cv = new ContentValues();
                cv.put("lastRefresh", Long.valueOf(lastRefreshTime / 1000));
                update(cv, "uid = ?", new String[]{uid});
            }
        });
    }

    /**
     * Any mismatch, older or newer, starts a download, and a user with no state yet always syncs.
     */
    public void checkRevision(int newRevision) {
        if (this.userState == null || newRevision != this.userState.getRevision()) {
            logger.info("revision mismatch: syncing");
            syncUserState();
        }
    }

    /**
     * Looks for an exact target match among contributor magazines only; the answer is false while
     * they are not loaded.
     */
    public boolean isMagazineTarget(String magazineTarget) {
        if (this.contributorMagazines == null) {
            return false;
        }
        Iterator it = this.contributorMagazines.iterator();
        while (it.hasNext()) {
            Magazine magazine = (Magazine) it.next();
            if (magazine.magazineTarget != null && magazine.magazineTarget.equals(magazineTarget)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches user info for the current revision. When the reply is not empty, it takes the
     * profile flags, services, magazines and state from it. The call is refused while a pending
     * upload exists, so server data does not replace local changes not yet sent; the callback then
     * fails at once.
     */
    public void refreshUserInfo(final FlipboardRequestService.Callback callback) {
        if (this.pendingStateRequest != null) {
            if (callback != null) {
                callback.onFailure(null);
            }
        } else {
            this.lastFetchTime = System.currentTimeMillis();
            FlipboardManager.getInstance().getApiClient().getFlapNetwork().userInfo(getRevision()).subscribeOn(Schedulers.io()).subscribe(new LoggingDisposableObserver<UserInfo>() {
                public void onNext(UserInfo userInfo) {
                    userInfo = userInfo.get();
                    if (!userInfo.empty()) {
                        SocialService.this.privateProfile = userInfo.privateProfile;
                        SocialService.this.apEligible = userInfo.apEligible;
                        SocialService.this.apEnabled = userInfo.apEnabled;
                        SocialService.this.updateServices(userInfo.myServices);
                        SocialService.this.setMagazines(userInfo.magazines);
                        SocialService.this.applyRemoteState(new UserState(userInfo));
                        // Statistics are kept apart from applyRemoteState and are saved only when
                        // they differ from the ones held.
                        if (userInfo.userState != null && !userInfo.userState.equals(SocialService.this.userState.statistics)) {
                            SocialService.this.userState.statistics = userInfo.userState;
                            SocialService.this.saveUserState();
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                public void onError(Throwable e) {
                    Logger.main.debug("failure: %s", e.getMessage());
                    if (callback != null) {
                        callback.onFailure(null);
                    }
                }
            });
        }
    }

    /**
     * Marks sections for refresh. With an account, it marks that account's service sections; with
     * null, it marks every non-Flipboard section whose service has an account. For example, a new
     * account for one service marks just that service's sections.
     */
    void updateFollowingForAccount(Account account) {
        Iterator it = this.sections.iterator();
        while (it.hasNext()) {
            Section section = (Section) it.next();
            if (account != null) {
                if (section.isServiceSection() && section.getService().equals(account.getService())) {
                    section.setNeedsRefresh(true);
                }
            } else if (!"flipboard".equals(section.getService()) && hasAccountForService(section.getService())) {
                section.setNeedsRefresh(true);
            }
        }
    }

    /**
     * The server reply is read for the home section's remote id. Nothing is requested without a
     * uid, since getHomeSection is null then.
     */
    public void refreshUnreadCount() {
        if (getHomeSection() != null) {
            FlipboardManager.getInstance().getApiClient().getFlapNetwork().getUnreadCount("flipboard").subscribeOn(Schedulers.io()).doOnNext(new Consumer<UnreadNotificationsResponse>() {
                public void accept(UnreadNotificationsResponse response) {
                    unreadNotificationCount = response.getUnreadCount(homeSection.getRemoteId());
                    scopeEvents.post(new UnreadCountChangedEvent(SocialService.this));
                }
            }).doOnError(new Consumer<Throwable>() {
                public void accept(Throwable throwable) {
                    Logger.main.info("Error updating notification count: %s", throwable.getMessage());
                }
            }).subscribe(new LoggingDisposableObserver());
        }
    }

    /**
     * Lets each followed section react to a mute change; hidden sections are not told.
     */
    void refreshSectionsNotification() {
        Iterator it = this.sections.iterator();
        while (it.hasNext()) {
            ((Section) it.next()).onMutesChanged();
        }
    }

    /**
     * Replaces this user's stored rows of one kind: rows with the same contributor flag are
     * deleted, then one row per magazine is inserted, so rows of the other kind stay. An empty
     * list just clears that kind.
     */
    public void saveMagazines(final List<Magazine> magazines, final boolean isContributorMagazines) {
        FlipboardManager.getInstance().queryTable("magazines", new DatabaseHandler() {
            protected void execute() {
                if (tableExists("magazines")) {
                    deleteRows("uid = ? AND contributor = ?", new String[]{uid, isContributorMagazines ? "1" : "0"});
                    int i = 0;
                    int size = magazines.size();
                    while (i < size) {
                        Magazine magazine = magazines.get(i);
                        ContentValues cv = new ContentValues();
                        cv.put("uid", uid);
                        cv.put("contributor", Boolean.valueOf(isContributorMagazines));
                        cv.put("descriptor", JsonHelper.serialize(magazine));
                        insert(cv);
                        i++;
                    }
                    return;
                }
                logger.error("Unable to save magazines because table doesn't exist");
            }
        });
    }

    /**
     * Nulls the items column of every row in the sections table, for all users, since the update
     * has no where clause. The constructor queues this once per preferences store.
     */
    public void clearOldItemStorage() {
        this.database.queryTable("sections", new DatabaseHandler() {
            protected void execute() {
                ContentValues contentValues = new ContentValues();
                contentValues.put("items", (byte[]) null);
                if (db.update(this.tableName, contentValues, null, null) < 1) {
                    Logger.main.warn("Unable to clear old item storage");
                }
            }
        });
    }

    /**
     * Adds one Account per stored row. Keys already in the map are overwritten and nothing is
     * removed, so reload clears the map first.
     */
    void loadAccounts() {
        this.database.queryTableInternal("accounts", true, new DatabaseHandler() {
            protected void execute() {
                query("SELECT * FROM ACCOUNTS where uid = ?", uid);
                while (cursor.moveToNext()) {
                    Account account = new Account(SocialService.this, this);
                    accounts.put(account.getKey(), account);
                    SocialService.this.updateCrashlyticsAccount(account);
                }
            }
        });
        logger.debug("Loaded %,d accounts from database", this.accounts.size());
    }

    /**
     * Builds both lists from scratch, split by the contributor column and ordered by id within
     * each kind. If the table is missing, both lists end up empty rather than null.
     */
    void loadMagazines() {
        final List<Magazine> magazines = new ArrayList();
        final List<Magazine> contributorMagazines = new ArrayList();
        this.database.queryTable("magazines", new DatabaseHandler() {
            protected void execute() {
                if (tableExists("magazines")) {
                    query("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", uid);
                    while (cursor.moveToNext()) {
                        Magazine magazine = ConversionHelper.databaseHandlerToMagazine(this);
                        if (getBoolean("contributor")) {
                            contributorMagazines.add(magazine);
                        } else {
                            magazines.add(magazine);
                        }
                    }
                    return;
                }
                logger.error("Unable to load magazines because table doesn't exist");
            }
        });
        this.magazines = magazines;
        this.contributorMagazines = contributorMagazines;
        logger.debug("Loaded " + this.magazines.size() + " magazines and " + this.contributorMagazines.size() + " contributor magazines from database");
    }

    /**
     * Keeps the first section for each remote id in list order and unfollows later copies. The
     * loop walks a CopyOnWriteArrayList snapshot, so removals during it are allowed.
     */
    public void removeDuplicateSections() {
        Set<String> sectionSet = new HashSet();
        Iterator it = this.sections.iterator();
        while (it.hasNext()) {
            Section section = (Section) it.next();
            if (!sectionSet.add(section.getRemoteId())) {
                removeSection(section, true, false, null, null);
            }
        }
    }

    /**
     * The background path posts MagazinesChangedEvent when done; the direct path posts nothing.
     */
    void loadMagazinesAsync(boolean async) {
        if (async) {
            FlipboardManager.getInstance().subscribeRunnable(new Runnable() {
                public void run() {
                    loadMagazines();
                    scopeEvents.post(new MagazinesChangedEvent(SocialService.this));
                }
            });
            return;
        }
        loadMagazines();
    }

    /**
     * Drops the magazine from the list and also unfollows its section if it is followed. The event
     * is posted even when no magazine matched.
     */
    public void unsubscribeMagazine(String magazineTarget) {
        Magazine magazine = findMagazineByTarget(magazineTarget);
        if (magazine != null) {
            this.magazines.remove(magazine);
            Section section = findSection(magazine.remoteid);
            if (section != null && removeSection(section, true, true, null, null)) {
                logger.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
            }
        }
        scopeEvents.post(new MagazinesChangedEvent(this));
    }

    /**
     * Rebuilds the followed list from the sections table. The first cover stories row wins,
     * service sections without a matching account are dropped, and cover stories end up at index
     * 0. Dropped rows are deleted, and applyChange(null) queues the smaller table of contents for
     * upload.
     */
    void loadSections() {
        final List<Section> staleSections = new ArrayList();
        FlipboardManager fm = FlipboardManager.getInstance();
        fm.queryTableInternal("sections", true, new DatabaseHandler() {
            protected void execute() {
                query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", uid);
                while (cursor.moveToNext()) {
                    Section section = Section.fromDatabase(this);
                    if (section != null) {
                        // Only the first cover stories row is kept; further ones are skipped
                        // without being deleted.
                        if (section.isCoverStories()) {
                            if (coverStories != null) {
                                continue;
                            } else {
                                coverStories = section;
                            }
                        } else if (section.isServiceSection() && !SocialService.this.hasAccountForService(section.getService())) {
                            staleSections.add(section);
                            continue;
                        }
                        if (!section.isCoverStories()) {
                            section.setInToc(true);
                        }
                        sections.add(section);
                    }
                }
            }
        });
        logger.debug("Loaded %d sections from database: coverStories = %s", Integer.valueOf(this.sections.size()), this.coverStories);
        // With no stored cover stories, a new one is made, followed on a queued runnable, and
        // marked as needing a refresh.
        if (this.coverStories == null) {
            coverStories = new Section("auth/flipboard/coverstories", null, null, "flipboard", "", true);
            FlipboardManager.getInstance().subscribeRunnable(new Runnable() {
                public void run() {
                    addOrFollowSection(coverStories, false, true, null, null, null);
                }
            });
            coverStories.setNeedsRefresh(true);
        }
        sortSections();
        // Cover stories must lead. If sorting left them elsewhere, they are moved to the front and
        // every section is renumbered from 0. For example, A(0), B(1), cover(2) becomes cover 0, A
        // 1, B 2.
        if (this.coverStories.getPosition() != 0) {
            this.sections.remove(this.coverStories);
            this.sections.add(0, this.coverStories);
            int i = 0;
            for (Section section : sections) {
                section.setPosition(i++);
            }
        }
        if (staleSections.size() > 0) {
            fm.queryTableInternal("sections", true, new DatabaseHandler() {
                protected void execute() {
                    Iterator it = staleSections.iterator();
                    while (it.hasNext()) {
                        delete("id = ?", new String[]{String.valueOf(((Section) it.next()).getId())});
                    }
                }
            });
            applyChange(null);
        }
        scopeEvents.post(new SectionsChangedEvent(this));
    }

    public void syncUserState() {
        syncUserStateWithCallback(null);
    }

    /**
     * Downloads the server's state unless a sync cannot start; the optional callback hears only
     * the end of this sync. A pending upload or a missing uid fails at once, while a running sync
     * is left alone and the callback waits for its end.
     */
    public void syncUserStateWithCallback(Observer<SocialService,SocialService.SyncStatus,Object> callback) {
        if (callback != null) {
            addSyncCallback(callback);
        }
        if (this.pendingStateRequest != null) {
            setSyncStatus(SyncStatus.SYNC_FAILED);
        } else if (!hasUid()) {
            setSyncStatus(SyncStatus.SYNC_FAILED);
        } else if (this.syncStatus == SyncStatus.SYNC_STARTED) {
            Logger.main.debug("Not doing a down sync: one is already running");
        } else {
            setSyncStatus(SyncStatus.SYNC_STARTED);
            FlapNetwork apiClient = FlipboardManager.getInstance().getApiClient().getFlapNetwork();
            // Asks for changes since the held revision, sending -1 when none is held; the reply is
            // handled off the calling thread.
            apiClient.getUserState(this.userState == null ? -1 : this.userState.getRevision()).subscribeOn(Schedulers.io()).doOnNext(new Consumer<UserState>() {
                public void accept(UserState userState) {
                    // Outcomes: an error reply throws and ends in SYNC_FAILED. An empty reply, or
                    // one older than the held revision, queues the local state for upload instead,
                    // though an empty reply with no local state does nothing. Anything else is
                    // adopted by applyRemoteState. For example, with 12 held and 10 from the
                    // server, the local data is uploaded again.
                    if (!userState.success) {
                        throw new RuntimeException(userState.errormessage);
                    } else if (userState.empty()) {
                        if (SocialService.this.userState != null) {
                            SocialService.this.applyChange(null);
                        }
                    } else if (userState.getRevision() < SocialService.this.getRevision()) {
                        SocialService.this.applyChange(null);
                    } else {
                        SocialService.this.applyRemoteState(userState);
                    }
                    SocialService.this.setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                }
            }).doOnError(new Consumer<Throwable>() {
                public void accept(Throwable throwable) {
                    SocialService.logger.info("GetState failure: %s", throwable);
                    SocialService.this.setSyncStatus(SyncStatus.SYNC_FAILED);
                }
            }).subscribe(new LoggingDisposableObserver());
        }
    }

    /**
     * Indexes from outside count without cover stories, so nonnegative ones are shifted by one: an
     * outside move from 0 to 2 becomes 1 to 3. Index 0 would move cover stories and is refused. A
     * true result only means the move was queued; MoveSectionMutation checks the bounds later.
     */
    public boolean moveSection(int fromIndex, int toIndex, boolean fromExternal) {
        if (fromExternal) {
            if (fromIndex >= 0) {
                fromIndex++;
            }
            if (toIndex >= 0) {
                toIndex++;
            }
        }
        if (fromIndex == 0 || toIndex == 0) {
            return false;
        }
        FlipboardManager.getInstance().subscribeRunnable(new MoveSectionTask(this, fromIndex, toIndex));
        return true;
    }

    public boolean hasUserState() {
        return this.userState != null;
    }

    /**
     * Logs a mute usage event for the link's section, then mutes one author built from the link's
     * fields.
     */
    public void muteLinkAuthor(FeedSectionLink link) {
        UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social);
        eventLog.set(UsageEvent.CommonEventData.section_id, link.remoteid);
        eventLog.set(UsageEvent.CommonEventData.type, link.feedType);
        eventLog.submit();
        UserState.MutedAuthor targetAuthor = new UserState.MutedAuthor();
        targetAuthor.authorID = link.userID;
        targetAuthor.authorUsername = link.username;
        targetAuthor.authorDisplayName = link.title;
        targetAuthor.serviceName = link.service;
        muteAuthors(Collections.singletonList(targetAuthor));
    }

    /**
     * Looks for an exact target match among the user's own magazines. Returns null while they are
     * not loaded, and no fetch is started.
     */
    public Magazine findMagazineByTarget(String magazineTarget) {
        if (this.magazines == null) {
            return null;
        }
        Iterator it = this.magazines.iterator();
        while (it.hasNext()) {
            Magazine mag = (Magazine) it.next();
            if (mag.magazineTarget.equals(magazineTarget)) {
                return mag;
            }
        }
        return null;
    }

    /**
     * The result of UserState.muteAuthors decides whether an upload is queued. The section refresh
     * and the SourceMutedEvent on the main thread follow either way.
     */
    public void muteAuthors(final List<UserState.MutedAuthor> mutes) {
        applyChange(new StateMutation() {
            public boolean run() {
                if (userState != null) {
                    return userState.muteAuthors(mutes);
                }
                Logger.main.warn("Can't mute user, currentState is null");
                return false;
            }
        });
        refreshSectionsNotification();
        FlipboardManager.getInstance().runOnMain(new Runnable() {
            public void run() {
                hideEvents.post(new SourceMutedEvent(flipboard.core.R.string.story_hidden_label_title));
            }
        });
    }

    /** The user's own copy of the section a link points at (followed, with its state), else a section made from the link. */
    public Section getSectionForLink(FeedSectionLink link) {
        Section section = findSection(link.remoteid);
        return section != null ? section : new Section(link);
    }

    /**
     * Tries the id as given, then with "auth/" toggled: "auth/x" falls back to "x", and "x" to
     * "auth/x". substring(5) drops the five prefix characters.
     */
    public Section findSection(String sectionId) {
        if (sectionId == null) {
            return null;
        }
        Section section = findSectionById(sectionId);
        if (section != null) {
            return section;
        }
        return findSectionById(sectionId.startsWith("auth/") ? sectionId.substring(5) : "auth/" + sectionId);
    }

    /**
     * The mutation reports whether the state could be edited, not whether the domain was new, so
     * muting an already muted domain still queues an upload.
     */
    public void muteSourceDomain(final String domain) {
        applyChange(new StateMutation() {
            public boolean run() {
                boolean mutable = userState != null && userState.state != null && userState.state.data != null;
                if (mutable && !userState.state.data.mutedSourceDomains.contains(domain)) {
                    userState.state.data.mutedSourceDomains.add(domain);
                }
                return mutable;
            }
        });
        FlipboardManager.getInstance().runOnMain(new Runnable() {
            public void run() {
                hideEvents.post(new SourceMutedEvent(flipboard.core.R.string.story_hidden_label_title));
                scopeEvents.post(new HideSourceEvent(SocialService.this));
            }
        });
    }

    /**
     * Stores the status and sends it to the bus and the observers. On FAILED or SUCCEEDED the
     * one-shot callbacks are unregistered and forgotten, so they hear no later sync.
     */
    void setSyncStatus(SyncStatus status) {
        this.syncStatus = status;
        this.syncStatusListeners.post(status);
        notifyObservers(status, null);
        if (status == SyncStatus.SYNC_FAILED || status == SyncStatus.SYNC_SUCCEEDED) {
            synchronized (this.syncCallbacks) {
                for (Observer<SocialService, SyncStatus, Object> callback : this.syncCallbacks) {
                    removeObserver(callback);
                }
                this.syncCallbacks.clear();
            }
        }
    }

    /**
     * On a queued runnable, takes any pending state and uploads it outside the lock. With nothing
     * pending, it switches the app's current user to this one if the uids differ.
     */
    public void resyncIfNeeded() {
        this.database.subscribeRunnable(new Runnable() {
            public void run() {
                UserState state;
                // Taking and clearing happen in one locked step; putUserStateObservable then
                // cancels the armed timer.
                synchronized (stateLock) {
                    state = pendingStateRequest;
                    if (state != null) {
                        pendingStateRequest = null;
                        syncNeededTime = 0;
                    }
                }
                if (state != null) {
                    SocialService.this.putUserStateRemote(state);
                } else if (!uid.equals(database.getCurrentUser().uid)) {
                    database.switchUser(SocialService.this);
                }
            }
        });
    }

    /**
     * For an author section, sets following-author locally without waiting for the server and
     * announces it. The server is asked to follow only when the TOC entry has a user id, and a
     * failed or unsuccessful reply restores the earlier flag and announces again. Every section,
     * author or not, is then added through addOrFollowSection.
     */
    public Section followSection(final Section section, boolean updateSectionPositions, boolean notifyUsers, String location, String partnerId, Ad ad, String method) {
        if (section != null && section.isAuthorSection()) {
            final boolean oldFollow = section.getTocSection().isFollowingAuthor();
            if (section.getTocSection().getUserid() != null) {
                List<String> userIds = Collections.singletonList(section.getTocSection().getUserid());
                // The follow reply counts as failed unless success is set; the throw turns it into
                // onError, which restores the old flag.
                FlipboardManager.getInstance().getApiClient().getFlapNetwork().follow(userIds, section.getFollowService(), null).subscribeOn(Schedulers.io()).doOnNext(new Consumer<FlapObjectResult>() {
                    public void accept(FlapObjectResult result) {
                        if (!result.success) {
                            throw new RuntimeException("Server says unsuccessful");
                        }
                    }
                }).subscribe(new LoggingDisposableObserver<FlapObjectResult>() {
                    public void onError(Throwable e) {
                        section.getTocSection().setFollowingAuthor(oldFollow);
                        scopeEvents.post(new FollowingChangedEvent(SocialService.this, section));
                    }

                    public void onComplete() {
                        UsageEvent eventLog = UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social);
                        eventLog.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                        eventLog.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId());
                        eventLog.set(UsageEvent.CommonEventData.type, section.getFeedType());
                        eventLog.set(UsageEvent.CommonEventData.nav_from, location);
                        eventLog.submit();
                        AdRuntime.reportFollow(partnerId, ad, true, false);
                    }
                });
            }
            section.getTocSection().setFollowingAuthor(true);
            scopeEvents.post(new FollowingChangedEvent(this, section));
        }
        return addOrFollowSection(section, updateSectionPositions, notifyUsers, location, partnerId, method);
    }

    /**
     * The state change waiting for upload, or null when nothing waits.
     */
    public UserState getPendingSync() {
        return this.pendingStateRequest;
    }

    /**
     * Same as applyChange, but with an upload delay in ms chosen by the caller.
     */
    public boolean sync(StateMutation stateMutation, long delay) {
        return applyChangeWithDelay(stateMutation, delay);
    }

    /**
     * Queues with a 5000 ms delay, so changes made less than 5 s apart upload together.
     */
    public boolean applyChange(StateMutation stateMutation) {
        return applyChangeWithDelay(stateMutation, 5000);
    }

    /**
     * Follows the section on an io thread and delivers the result, new or already followed, to the
     * callback on the main thread.
     */
    public void followSectionAsync(final Section section, final boolean updateSectionPositions, final boolean notifyUsers, final String location, final String partnerId, final Ad ad, final String method, final Function1<Section, Unit> callback) {
        Observable.just(section).subscribeOn(Schedulers.io()).map(new Function<Section, Section>() {
            public Section apply(Section section) {
                return followAndAddSection(updateSectionPositions, notifyUsers, location, partnerId, ad, method, section);
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<Section>() {
            public void accept(Section updatedSection) {
                notifySectionResult(callback, updatedSection);
            }
        }).subscribe();
    }

    /**
     * Runs the mutation and queues the new state for upload. It returns the mutation's result
     * (true for null) when uploads are off for this user, during applyRemoteState, or when the
     * mutation refused. It returns false when at most one section is followed, and true otherwise.
     */
    public boolean applyChangeWithDelay(StateMutation stateMutation, long delay) {
        synchronized (this.stateLock) {
            // A null mutation counts as success, so applyChange(null) just rebuilds and requeues
            // the pending state from what is held.
            boolean ok = stateMutation == null || stateMutation.run();
            // The upload rule: uploads are allowed when syncDeferred is set, or for a user with a
            // uid who is not a local user.
            if ((!this.syncDeferred && (isLocalUser() || !hasUid())) || this.applyingRemoteState || !ok) {
                return ok;
            }
            // With at most one section in the list, the change stays local and false is returned;
            // no pending state is built.
            if (this.sections.size() <= 1) {
                logger.warn("not sync'ng after state change: there's only %d sections on client!", this.sections.size());
                return false;
            }
            // Accumulate changes into the pending state.
            this.pendingStateRequest = createPendingUserState();
            this.syncNeededTime = System.currentTimeMillis();
            // Cover stories never enter the uploaded table of contents; every other section is
            // added in list order.
            Iterator it = this.sections.iterator();
            while (it.hasNext()) {
                Section section = (Section) it.next();
                if (section != this.coverStories) {
                    this.pendingStateRequest.addSection(section.toTocSection());
                }
            }
            // Offline: the pending state is kept, but no new timer is armed and syncNeeded is not
            // written, so resyncIfNeeded or a later change sends it.
            if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                return true;
            }
            // Rearming here cancels any earlier timer, so the newest snapshot is the one sent.
            scheduleSync(delay);
        }
        // syncNeeded is written in seconds, outside the lock, so a restart finds the unsent change
        // through loadUserState.
        this.database.queryTableInternal("userstate", true, new DatabaseHandler() {
            protected void execute() {
                ContentValues cv = new ContentValues();
                cv.put("syncNeeded", Long.valueOf(syncNeededTime / 1000));
                update(cv, "uid = ?", new String[]{uid});
            }
        });
        return true;
    }

    /**
     * For each account: deletes its row, drops it from the map, clears the crash-report username
     * if it is the Flipboard account, and posts one GenericUserSession.
     */
    public void removeAccounts(final List<Account> accounts) {
        this.database.queryTableInternal("accounts", true, new DatabaseHandler() {
            protected void execute() {
                String[] selectionKeys = new String[1];
                for (Account account : accounts) {
                    selectionKeys[0] = String.valueOf(account.getId());
                    logger.info("removing account: %s", account);
                    delete("id = ?", selectionKeys);
                    // Map removal uses getKey, the same key that loadAccounts and addAccount store
                    // entries under.
                    SocialService.this.accounts.remove(account.getKey());
                    SocialService.this.clearCrashlyticsAccount(account);
                    SocialService.scopeEvents.post(new GenericUserSession(SocialService.this));
                }
            }
        });
    }

    /**
     * Returns the first account whose service equals the identifier exactly, with case mattering;
     * among several matches, map iteration order decides.
     */
    public Account findAccountByService(String identifier) {
        for (Account account : this.accounts.values()) {
            String service = account.getService();
            if (service != null && service.equals(identifier)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Clears the item cache, then unfollows from the end of the list down so earlier indexes stay
     * valid. removeSection refuses cover stories, so they stay. The nested applyChange calls
     * reenter stateLock on the same thread.
     */
    public void removeAllSections() {
        FeedItemCache.clearAll();
        applyChange(new StateMutation() {
            public boolean run() {
                for (int i = sections.size(); --i >= 0; ) {
                    SocialService.this.removeSection(sections.get(i), true, false, null, null);
                }
                return true;
            }
        });
    }

    /**
     * Returns a new list with own magazines first, then contributor ones; either kind may be
     * missing.
     */
    public List<Magazine> getAllMagazines() {
        List<Magazine> allMagazines = new ArrayList();
        if (this.magazines != null) {
            allMagazines.addAll(this.magazines);
        }
        if (this.contributorMagazines != null) {
            allMagazines.addAll(this.contributorMagazines);
        }
        return allMagazines;
    }

    /**
     * Clears the pin by sending an empty item id. The callback must not be null; it fails at once
     * for a null target and is otherwise answered on the main thread.
     */
    public void unpinMagazineItem(String magazineTarget, final ActionCallback callback) {
        if (magazineTarget == null) {
            callback.onFailure();
        } else {
            this.database.getApiClient().getFlapNetwork().setMagazinePinnedItem(magazineTarget, "").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingDisposableObserver<FlipboardBaseResponse>() {
                public void onNext(FlipboardBaseResponse flipboardBaseResponse) {
                    if (flipboardBaseResponse.success) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                    super.onNext(flipboardBaseResponse);
                }

                public void onError(Throwable throwable) {
                    callback.onFailure();
                    super.onError(throwable);
                }
            });
        }
    }

    /** The notifications: all of them (the activity tab), the social ones and the content ones. */
    public Section getAllSection() {
        getContentSectionOrCreate();
        return this.activitySection;
    }

    public Section getSocialSection() {
        getContentSectionOrCreate();
        return this.socialSection;
    }

    public Section getContentSection() {
        return getContentSectionOrCreate();
    }

    /** Whether this user is the item's author; with flipboardOnly, only as the user's Flipboard account. */
    public boolean isOwnItem(FeedItem item, boolean flipboardOnly) {
        if (item.userid == null || !item.userid.equals(uid)) {
            return false;
        }
        return !flipboardOnly || item.service == null || "flipboard".equals(item.service);
    }

    /**
     * Always posts UnreadCountChangedEvent, unlike setUnreadNotificationCount, which posts only on
     * a change.
     */
    public void setUnreadCount(int count) {
        unreadNotificationCount = count;
        scopeEvents.post(new UnreadCountChangedEvent(this));
    }

    /**
     * Returns null without a uid; otherwise creates the four default sections on first use.
     */
    public Section getContentSectionOrCreate() {
        if (!hasUid()) {
            return null;
        }
        if (!this.homeSectionsReady) {
            createDefaultSections();
        }
        return this.contentSection;
    }

    /**
     * First sorts the service's sections into hidden and followed. Hidden ones are then only
     * dropped from the hidden list, while followed ones are unfollowed with positions renumbered
     * and no usage event.
     */
    public void unfollowAuthorSections(String service) {
        final List<Section> sections = new ArrayList();
        final List<Section> hiddenSections = new ArrayList();
        collectSectionsByService(service, new ValueCallback<Section>() {
            @Override
            public void onValue(Section section) {
                if (SocialService.this.hiddenSections.contains(section)) {
                    hiddenSections.add(section);
                } else {
                    sections.add(section);
                }
            }
        });
        for (Section hiddenSection : hiddenSections) {
            this.hiddenSections.remove(hiddenSection);
        }
        for (Section section : sections) {
            removeSection(section, true, false, null, null);
        }
    }

    public List<Magazine> getContributorMagazines() {
        return this.contributorMagazines;
    }

    public Section getCoverStories() {
        return this.coverStories;
    }

    /**
     * Writes the section's descriptor and position and nulls the older separate columns, leaving
     * the descriptor as the stored form. The meta is saved to FeedItemCache and marked unmodified.
     */
    public void saveSection(final Section section) {
        final long start = System.currentTimeMillis();
        FeedItemCache.saveMeta(section);
        this.database.queryTable("sections", new DatabaseHandler() {
            protected void execute() {
                ContentValues cv = new ContentValues();
                cv.put("descriptor", JsonHelper.serialize(section.getTocSection()));
                cv.put("pos", Integer.valueOf(section.getPosition()));
                section.getMeta().setModified(false);
                cv.put("items", (byte[]) null);
                cv.put("sectionId", (byte[]) null);
                cv.put("title", (byte[]) null);
                cv.put("service", (byte[]) null);
                cv.put("image", (byte[]) null);
                cv.put("remoteId", (byte[]) null);
                cv.put("unreadRemoteId", (byte[]) null);
                cv.put("private", (byte[]) null);
                cv.put("unreadRemoteId", (byte[]) null);
                cv.put("tocItem", (byte[]) null);
                cv.put("metaData", (byte[]) null);
                // The timing line is logged only when update reports a written row.
                if (update(cv, "id = ?", new String[]{String.valueOf(section.getId())})) {
                    logger.info("Saved section %s, %s items: %,d ms", section.getTitle(), Integer.valueOf(section.getItems().size()), System.currentTimeMillis() - start);
                }
            }
        });
    }

    /**
     * Returns -1 when no state is held; syncUserStateWithCallback and applyRemoteState compare
     * against this value.
     */
    public int getRevision() {
        return this.userState == null ? -1 : this.userState.getRevision();
    }

    /**
     * Upsert: updates the uid's row, and inserts one with the uid when no row was updated.
     * syncNeeded goes in as seconds.
     */
    void saveUserState() {
        if (hasUid()) {
            this.database.queryTableInternal("userstate", true, new DatabaseHandler() {
                protected void execute() {
                    ContentValues values = new ContentValues();
                    values.put("state", JsonHelper.serialize(userState));
                    values.put("syncNeeded", Long.valueOf(syncNeededTime / 1000));
                    if (update(values, "uid = ?", new String[]{uid})) {
                        logger.debug("updated user state in db");
                        return;
                    }
                    values.put("uid", uid);
                    insert(values);
                    logger.debug("inserted user state in db");
                }
            });
        }
    }

    /**
     * Exact remote id match over own magazines, then contributor magazines; getMagazine below also
     * matches across the "auth/" prefix.
     */
    public Magazine findMagazineByRemoteId(String remoteid) {
        for (Magazine magazine : getAllMagazines()) {
            if (magazine.remoteid.equals(remoteid)) {
                return magazine;
            }
        }
        return null;
    }

    /**
     * The user's own or contributed magazine with this remote id; an "auth/" prefix on either side
     * does not matter. Null when the user has no such magazine.
     */
    public Magazine getMagazine(String magazineId) {
        for (Magazine magazine : getAllMagazines()) {
            if (Section.idsMatch(magazine.remoteid, magazineId)) {
                return magazine;
            }
        }
        return null;
    }

    /**
     * Reads the user's state, accounts, magazines and sections from the database again, dropping
     * what is held in memory.
     */
    public void reload() {
        // hiddenSections and the magazine lists are not cleared here; the magazines are replaced
        // when the background load ends.
        this.accounts.clear();
        this.sections.clear();
        this.coverStories = null;
        loadUserState();
        loadAccounts();
        loadMagazinesAsync(true);
        loadSections();
    }

    /**
     * Both ids are required. The callback must not be null and is answered on the main thread.
     */
    public void pinMagazineItem(String magazineTarget, String itemRemoteid, final ActionCallback callback) {
        if (magazineTarget == null || itemRemoteid == null) {
            callback.onFailure();
        } else {
            this.database.getApiClient().getFlapNetwork().setMagazinePinnedItem(magazineTarget, itemRemoteid).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingDisposableObserver<FlipboardBaseResponse>() {
                public void onNext(FlipboardBaseResponse flipboardBaseResponse) {
                    if (flipboardBaseResponse.success) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                    super.onNext(flipboardBaseResponse);
                }

                public void onError(Throwable throwable) {
                    callback.onFailure();
                    super.onError(throwable);
                }
            });
        }
    }

    /**
     * Returns null while magazines are not loaded, after starting a fetch; a null target gives
     * null without fetching.
     */
    public Magazine findMagazineByTargetOrFetch(String magazineTarget) {
        if (magazineTarget == null) {
            return null;
        }
        if (this.magazines != null) {
            for (Magazine magazine : this.magazines) {
                if (magazine.magazineTarget.equals(magazineTarget)) {
                    return magazine;
                }
            }
        } else {
            fetchMagazines();
        }
        return null;
    }

    public void setMagazines(List<Magazine> magazines) {
        setMagazinesInternal(magazines, false);
    }

    /**
     * The user's magazines; empty while none are loaded (a fetch is started for a user with a uid).
     */
    /**
     * Marks the user's magazines as changed on the server (an item was flipped into one): they are
     * fetched again.
     */
    public void setDirty(boolean dirty) {
        // Nothing happens for false or without a uid.
        if (dirty && hasUid()) {
            fetchMagazines();
        }
    }

    /**
     * Never null: a null from getMagazinesOrNull becomes an empty list.
     */
    public List<Magazine> getMagazines() {
        List<Magazine> loaded = getMagazinesOrNull();
        return loaded != null ? loaded : Collections.<Magazine>emptyList();
    }

    /**
     * Returns null only when nothing is loaded and there is no uid; with a uid, an empty list
     * comes back while a fetch starts.
     */
    public List<Magazine> getMagazinesOrNull() {
        if (this.magazines == null && hasUid()) {
            fetchMagazines();
            return Collections.emptyList();
        }
        return this.magazines;
    }

    /**
     * A null list is ignored unless bBypassCheck is set, which lets a caller reset the magazines
     * to not loaded.
     */
    public void setMagazinesInternal(List<Magazine> magazines, boolean bBypassCheck) {
        if (bBypassCheck || magazines != null) {
            this.magazines = magazines;
        }
    }

    /**
     * Returns the ids in getMutedAuthors order; the list is empty when no state data is held.
     */
    public List<String> getMutedAuthorIds() {
        List<String> authorIDs = new ArrayList();
        if (!(this.userState == null || this.userState.state == null || this.userState.state.data == null)) {
            this.userState.state.data.getMutedAuthors();
            for (UserState.MutedAuthor mutedAuthor : this.userState.state.data.getMutedAuthors()) {
                authorIDs.add(mutedAuthor.authorID);
            }
        }
        return authorIDs;
    }

    /**
     * Reconciles accounts with the server's services. Every account whose map key is not among the
     * service:userid strings built here is removed, then each listed service is passed to
     * addAccount, which updates a stored account with the same key or inserts a new one. For
     * example, services a:7 with an account keyed b:3 remove the b account. A null list removes
     * every account.
     */
    public void updateServices(List<UserService> newServices) {
        Set<String> newIds = new HashSet(30);
        if (newServices != null) {
            for (UserService userService : newServices) {
                newIds.add(userService.getService() + ":" + userService.getUserid());
            }
        }
        List<Account> toRemove = new ArrayList(this.accounts.size());
        for (Map.Entry<String, Account> entry : this.accounts.entrySet()) {
            if (!newIds.contains(entry.getKey())) {
                toRemove.add(entry.getValue());
            }
        }
        removeAccounts(toRemove);
        if (newServices != null) {
            for (UserService newService : newServices) {
                UserService knownService = findUserService(newService.getService());
                if (knownService == null || knownService.equals(newService)) {
                    addAccount(new Account(this, newService));
                }
            }
        }
    }

    /**
     * Uses the same lazy creation as getContentSectionOrCreate.
     */
    public Section getHomeSection() {
        if (!hasUid()) {
            return null;
        }
        if (!this.homeSectionsReady) {
            createDefaultSections();
        }
        return this.homeSection;
    }

    /**
     * Fails the change when no state is held; otherwise the prominence override is set and queued.
     */
    public void setProminenceOverride(final String override) {
        applyChange(new StateMutation() {
            public boolean run() {
                if (userState == null) {
                    return false;
                }
                userState.state.data.prominenceOverrideType = override;
                return true;
            }
        });
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        return this.userState == null ? null : this.userState.getPushNotificationSettings();
    }

    /**
     * Fails the change when no state is held, so nothing is queued then.
     */
    public void setPushNotificationSettings(final Map<String, Boolean> settings) {
        applyChange(new StateMutation() {
            public boolean run() {
                if (userState == null) {
                    return false;
                }
                userState.setPushNotificationSettings(settings);
                return true;
            }
        });
    }

    public String getRateMeReply() {
        if (this.userState == null || this.userState.state == null || this.userState.state.data == null) {
            return null;
        }
        return this.userState.state.data.rateMeReply;
    }

    /**
     * Only changes and queues the reply when the state and its data exist.
     */
    public void setRateMeReply(final String reply) {
        applyChange(new StateMutation() {
            public boolean run() {
                boolean changed = false;
                if (!(userState == null || userState.state == null || userState.state.data == null)) {
                    changed = true;
                }
                if (changed) {
                    userState.state.data.rateMeReply = reply;
                }
                return changed;
            }
        });
    }

    /**
     * Serves the cached boards once a valid reply has been stored. Until then each call asks the
     * server, delivering on the main thread, and keeps the reply only if isValid.
     */
    public Observable<RecommendedBoards> getRecommendedBoards() {
        if (this.recommendedBoards != null) {
            return Observable.just(this.recommendedBoards);
        }
        return FlipboardManager.getInstance().getApiClient().getFlapNetwork().getRecommendedBoards().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<RecommendedBoards>() {
            public void accept(RecommendedBoards recommendedBoards) {
                if (recommendedBoards.isValid()) {
                    SocialService.this.recommendedBoards = recommendedBoards;
                }
            }
        });
    }

    /**
     * Renumbers positions from list order inside a state change. Numbering starts at 0 when cover
     * stories lead the list, else at 1 to keep 0 for them. Only changed sections are collected; if
     * none changed, the mutation refuses and no upload is queued. For example, [cover 0, A 2, B 1]
     * sets A to 1 and B to 2, so two sections move.
     */
    public void updateSectionPositions(final List<Section> sections, final boolean sync) {
        if (sections.size() != 0) {
            final List modifiedSections = new ArrayList();
            applyChange(new StateMutation() {
                public boolean run() {
                    int i = !sections.get(0).isCoverStories() ? 1 : 0;
                    for (Section section : sections) {
                        if (section.getPosition() != i) {
                            section.setPosition(i);
                            modifiedSections.add(section);
                        }
                        i++;
                    }
                    if (modifiedSections.size() <= 0) {
                        return false;
                    }
                    sortSections();
                    return true;
                }
            });
            // Moved sections are announced at once, and SectionPositionSyncTask writes their rows
            // after 1000 ms. With no moves, sync still posts the event.
            if (modifiedSections.size() > 0) {
                scopeEvents.post(new SectionsChangedEvent(this));
                logger.info("Syncing state: %d moved", new Object[]{Integer.valueOf(modifiedSections.size())});
                this.database.runDelayed(1000, new SectionPositionSyncTask(this, modifiedSections));
            } else if (sync) {
                scopeEvents.post(new SectionsChangedEvent(this));
            }
        }
    }

    public Section getOrCreateDefaultSection(String sectionIdentifier) {
        return getOrCreateSection(sectionIdentifier, null, null, "flipboard", null, false);
    }

    /**
     * "0" is refused, and an existing uid must equal the new one, in which case nothing happens. A
     * first uid is taken over: existing section rows get it, the manager is told of the login, the
     * userstate row is created and the state saved, the default sections are rebuilt and the
     * unread count is fetched. Activation is tracked when OnboardingStore.getState() returns 0.
     */
    public void setUid(final String newUid) {
        if (newUid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        } else if (hasUid()) {
            if (!this.uid.equals(newUid)) {
                throw new IllegalArgumentException(StringFormatter.format("warning new uid doesn't match existing: %s vs %s", newUid, this.uid));
            }
        } else {
            this.uid = newUid;
            FirebaseCrashlytics.getInstance().setUserId(newUid);
            // Sections stored before sign-in get the new uid on their rows; a failed update is
            // logged, not retried.
            this.database.queryTableInternal("sections", true, new DatabaseHandler() {
                protected void execute() {
                    ContentValues cv = new ContentValues();
                    cv.put("uid", newUid);
                    String[] selectionKeys = new String[1];
                    for (Section section : sections) {
                        selectionKeys[0] = String.valueOf(section.getId());
                        if (update(cv, "id = ?", selectionKeys)) {
                            logger.info("update user for section %s", section.getTitle());
                        } else {
                            logger.error("failed to update section uid: %s", newUid);
                        }
                    }
                }
            });
            this.database.userLoggedIn(this);
            loadUserStateRow();
            saveUserState();
            createDefaultSections();
            refreshUnreadCount();
            if (OnboardingStore.getState() == 0) {
                SignInManager.trackActivation("firstlaunch");
            }
        }
    }

    /**
     * Returns the known section (followed, default, hidden or favorite), or makes one and parks it
     * in hiddenSections, so a second lookup of the same id returns the same unfollowed object.
     */
    public Section getOrCreateSection(String remoteId, String spoofedTitle, String spoofedDescription, String spoofedService, String spoofedImageURL, boolean includeInFirstLaunch) {
        Section section = findSection(remoteId);
        if (section != null) {
            return section;
        }
        section = new Section(remoteId, spoofedTitle, spoofedDescription, spoofedService, spoofedImageURL, includeInFirstLaunch);
        this.hiddenSections.add(section);
        return section;
    }

    /**
     * Posts only on an actual change.
     */
    public void setUnreadNotificationCount(int unreadNotificationCount) {
        if (unreadNotificationCount != this.unreadNotificationCount) {
            this.unreadNotificationCount = unreadNotificationCount;
            scopeEvents.post(new UnreadCountChangedEvent(this));
        }
    }

    public Section getOrCreateSectionFromLink(ValidSectionLink sectionLink) {
        Section section = findSection(sectionLink.getRemoteId());
        if (section != null) {
            return section;
        }
        section = new Section(sectionLink.getRemoteId(), sectionLink.getTitle(), sectionLink.getDescription(), sectionLink.getService(), null, false);
        this.hiddenSections.add(section);
        return section;
    }

    public Section getOrCreateSectionFromFeedLink(FeedSectionLink sectionLink) {
        Section section = findSection(sectionLink.remoteid);
        if (section != null) {
            return section;
        }
        section = new Section(sectionLink);
        this.hiddenSections.add(section);
        return section;
    }

    /**
     * With a state held, the item is hidden if it, its primary item or its original is muted, or
     * if the item it refers to is hidden; that last answer ends the check. Otherwise a group is
     * hidden only when all its sub-items are, so a group with an empty list counts as hidden, and
     * a non-group not caught above is not hidden.
     */
    public boolean isItemHidden(FeedItem item, boolean followExternalCanonicals) {
        if (this.userState != null) {
            if (isItemMuted(item, followExternalCanonicals)) {
                return true;
            }
            // Primary and original items are checked only when they are different objects from the
            // item.
            if (!(item.getPrimaryItem() == item || !isItemMuted(item.getPrimaryItem(), followExternalCanonicals))) {
                return true;
            }
            if (!(item.findOriginal() == item || !isItemMuted(item.findOriginal(), followExternalCanonicals))) {
                return true;
            }
            if (item.getRefersTo() != null) {
                return isItemHidden(item.getRefersTo(), followExternalCanonicals);
            }
        }
        List<FeedItem> groupItems = item.getItems();
        if (!item.isGroup() || groupItems == null) {
            return false;
        }
        for (FeedItem subItem : groupItems) {
            if (!isItemHidden(subItem, followExternalCanonicals)) {
                return false;
            }
        }
        return true;
    }

    public Section getActivitySection() {
        if (!hasUid()) {
            return null;
        }
        if (!this.homeSectionsReady) {
            createDefaultSections();
        }
        return this.activitySection;
    }

    /**
     * True once a state exists, data use is not restricted, and two minutes (120000 ms) have
     * passed since refreshUserInfo last fetched.
     */
    public boolean shouldRefreshFetch(long now) {
        return hasUserState() && !FlipboardManager.getInstance().getNetworkManager().isDataRestricted() && now - this.lastFetchTime >= 120000L;
    }

    /**
     * The uid must parse as a long; the held state is passed along to build the snapshot.
     */
    public UserState createPendingUserState() {
        return new UserState(Long.parseLong(this.uid), this.userState);
    }

    /**
     * Refused when less than minInterval ms have passed, when offline, or when data use is
     * restricted; otherwise it only stamps the refresh time. For example, minInterval 600000 with
     * the last refresh 300 s ago logs 300 sec and returns false.
     */
    public boolean refreshCoverStories(long minInterval) {
        long now = System.currentTimeMillis();
        if (now - this.lastRefreshTime < minInterval) {
            logger.info("not performing refresh cover stories: only %,d sec since last", new Object[]{Long.valueOf((now - this.lastRefreshTime) / 1000)});
            return false;
        } else if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            logger.info("network not connected");
            return false;
        } else if (FlipboardManager.getInstance().getNetworkManager().isDataRestricted()) {
            return false;
        } else {
            refreshLastUpdate();
            return true;
        }
    }

    public String getAccountUsername(String service) {
        Account account = findAccountByService(service);
        return account != null ? account.getUsername() : null;
    }

    /**
     * Replaces sections with a new list sorted by position. Arrays.sort on objects is stable, so
     * equal positions keep their order. Holders of the old list object keep the old order.
     */
    void sortSections() {
        if (this.sections.size() > 1) {
            Section[] sorted = new Section[this.sections.size()];
            this.sections.toArray(sorted);
            Arrays.sort(sorted, new Comparator<Section>() {
                public int compare(Section one, Section two) {
                    return one.getPosition() - two.getPosition();
                }
            });
            this.sections = new CopyOnWriteArrayList(sorted);
        }
    }

    public final boolean hasConfirmedEmail() {
        Account account = findAccountByService("flipboard");
        return account != null && account.getUserService().getConfirmedEmail();
    }

    public final boolean hasEmail() {
        Account account = findAccountByService("flipboard");
        return (account == null || account.getEmail() == null) ? false : true;
    }

    /**
     * Builds the upload of newState, first cancelling any armed timer; pendingStateRequest is left
     * as it is. On success, newState becomes userState with the server's revision, is saved, and
     * positions are reset to list indexes. On an unsuccessful reply, the user info is fetched
     * again and its result sets the final status.
     */
    public Observable<UserState> putUserStateObservable(final UserState newState) {
        synchronized (this.stateLock) {
            final TimerTask prevSyncTimerTask = this.syncTimerTask;
            if (prevSyncTimerTask != null) {
                prevSyncTimerTask.cancel();
            }
        }
        return FlipboardManager.getInstance().getApiClient().updateUserState(newState).doOnSubscribe(new Consumer<io.reactivex.rxjava3.disposables.Disposable>() {
            public void accept(io.reactivex.rxjava3.disposables.Disposable disposable) {
                // Listeners waiting for the upload hear it start; a down sync asked for meanwhile
                // waits for its end.
                setSyncStatus(SyncStatus.SYNC_STARTED);
            }
        }).doOnNext(new Consumer<UserState>() {
            public void accept(UserState userState) {
                // A server user id is taken only when this SocialService has no uid yet.
                if (userState.userid > 0 && !hasUid()) {
                    setUid(String.valueOf(userState.userid));
                }
                if (userState.success) {
                    SocialService.this.userState = newState;
                    logger.info("put state succeeded: revision %s => %s", newState.state.revision, userState.revision);
                    SocialService.this.userState.state.revision = userState.revision;
                    SocialService.this.saveUserState();
                    setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                    // Positions follow list indexes, walking from the end down: a section at index
                    // 3 with position 4 gets 3.
                    for (int i = sections.size(); --i >= 0;) {
                        Section section = sections.get(i);
                        if (section.getPosition() != i) {
                            section.setPosition(i);
                        }
                    }
                    return;
                }
                logger.info("put state failed: %s", userState);
                // refreshUserInfo fails at once if a new pending state exists by then, which ends
                // this sync as SYNC_FAILED.
                refreshUserInfo(new FlipboardRequestService.Callback() {
                    public void onFailure(String error) {
                        setSyncStatus(SyncStatus.SYNC_FAILED);
                    }

                    public void onSuccess(Object result) {
                        setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                    }
                });
            }
        }).doOnError(new Consumer<Throwable>() {
            public void accept(Throwable throwable) {
                logger.info("PutState failure: %s", throwable);
                setSyncStatus(SyncStatus.SYNC_FAILED);
            }
        });
    }

    /**
     * Null and "0" both mean no user id.
     */
    public boolean hasUid() {
        return (this.uid == null || this.uid.equals("0")) ? false : true;
    }

    /**
     * Decides what to do with a downloaded state by revision. An equal revision changes nothing
     * except marking account sections for refresh. An unmodified older reply only takes the
     * server's revision number. A reply without TOC sections is reported and ignored. Any other
     * reply is adopted and saved, and the followed list is made to match its table of contents.
     */
    void applyRemoteState(UserState newRemoteState) {
        if (newRemoteState.state == null) {
            CrashReporter.reportNonFatal(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }
        int newRevision = newRemoteState.getRevision();
        int currentRevision = getRevision();
        if (newRevision == currentRevision) {
            logger.info("sync not required: revision %d", new Object[]{Integer.valueOf(currentRevision)});
            updateFollowingForAccount(null);
        } else if (newRemoteState.state.unmodified && newRevision < currentRevision) {
            logger.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", new Object[]{Integer.valueOf(currentRevision), Integer.valueOf(newRemoteState.getRevision())});
            CrashReporter.reportNonFatal(new IllegalStateException("State is unmodified, but the revision is different"), null);
            this.userState.state.revision = newRemoteState.state.revision;
        } else if (newRemoteState.state.data == null || newRemoteState.state.data.tocSections == null || newRemoteState.state.data.tocSections.isEmpty()) {
            CrashReporter.reportNonFatal(new IllegalStateException("State from the server is not acceptable"), JsonHelper.toJson(newRemoteState));
        } else {
            // The adopted state clears the pending-upload time before saving, so a restart does
            // not upload again.
            this.userState = newRemoteState;
            this.syncNeededTime = 0;
            saveUserState();
            Set<String> tocSectionAddressSet = new HashSet();
            Iterator it = newRemoteState.state.data.tocSections.iterator();
            while (it.hasNext()) {
                tocSectionAddressSet.add(((TocSection) it.next()).getRemoteid());
            }
            logger.info("sync: server sections: %s", tocSectionAddressSet);
            if (tocSectionAddressSet.size() == 0) {
                logger.warn("refusing to nuke all my sections on a user sync: %s", new Object[]{newRemoteState});
                return;
            }
            // While this is set, every removeSection and addSectionInternal below runs its
            // mutation without queuing an upload; finally resets it even if an add throws.
            this.applyingRemoteState = true;
            FlipboardManager fm = FlipboardManager.getInstance();
            try {
                // Local sections absent from the server's table of contents are unfollowed from
                // the end down; cover stories, if absent, are refused by removeSection and stay.
                for (int i = this.sections.size(); --i >= 0;) {
                    Section section = this.sections.get(i);
                    if (!tocSectionAddressSet.contains(section.getRemoteId()) && !tocSectionAddressSet.contains(section.getRemoteId())) {
                        removeSection(section, false, false, null, null);
                    } else {
                        logger.info("keep section %s", section);
                    }
                }
                // Server order is applied from position 1, after cover stories. Existing sections
                // are kept as objects but moved, and new ones are inserted and marked for refresh.
                // For example, with server [A, B] and local [cover, B, C], C is unfollowed, A is
                // added at 1 and B moves to 2.
                int position = 1;
                boolean addedNewSections = false;
                boolean updatedSectionPositions = false;
                Iterator tocIterator = newRemoteState.state.data.tocSections.iterator();
                while (tocIterator.hasNext()) {
                    TocSection tocSection = (TocSection) tocIterator.next();
                    Section newSectionObj = new Section(tocSection);
                    // Arguments: insert at position, with no renumbering, no subscribe event and
                    // no notification. An existing match comes back as the same object it was.
                    Section currentSectionObj = addSectionInternal(newSectionObj, position, false, false, false, null, null, null, true);
                    boolean wasSectionAdded = currentSectionObj == newSectionObj;
                    addedNewSections |= wasSectionAdded;
                    // Moved sections are saved right away with their new position.
                    if (currentSectionObj.getPosition() != position) {
                        currentSectionObj.setPosition(position);
                        saveSection(currentSectionObj);
                        updatedSectionPositions = true;
                    }
                    if (wasSectionAdded) {
                        currentSectionObj.setNeedsRefresh(true);
                    }
                    position++;
                }
                // At most one SectionsChangedEvent is posted: after sorting if positions moved,
                // else if sections were added.
                if (updatedSectionPositions) {
                    sortSections();
                    scopeEvents.post(new SectionsChangedEvent(this));
                } else if (addedNewSections) {
                    scopeEvents.post(new SectionsChangedEvent(this));
                }
                // Only newly added sections trigger a refresh of the whole followed list.
                if (addedNewSections) {
                    FlipboardManager.getInstance().refreshSections(this.sections);
                }
                fm.applyPushSettings(this);
            } finally {
                this.applyingRemoteState = false;
            }
        }
    }

    /**
     * Downloads the default sections file, picks the list for the device locale, falling back to
     * its language and then "en", and follows each entry. Errors, including a non-200 reply, are
     * reported as non-fatal. For example, a fr_CA device with only "fr" in the file uses "fr".
     */
    public void fetchFirstLaunchSections() {
        FlipboardManager.getInstance().getApiClient().fetchStaticFile("firstLaunchFeedDirect.json", null, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Consumer<Response<ResponseBody>>() {
            public void accept(Response<ResponseBody> responseBodyResponse) {
                if (responseBodyResponse.code() != 200) {
                    throw new RuntimeException("Unexpected response from flap: " + responseBodyResponse.message());
                }
            }
        }).map(new Function<Response<ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
            public Map<String, ArrayList<DefaultSectionInfo>> apply(Response<ResponseBody> responseBodyResponse) {
                return JsonHelper.parse(responseBodyResponse.body().byteStream(), new TypeToken<Map<String, ArrayList<DefaultSectionInfo>>>() {
                });
            }
        }).subscribe(new LoggingDisposableObserver<Map<String, ArrayList<DefaultSectionInfo>>>() {
            public void onNext(Map<String, ArrayList<DefaultSectionInfo>> stringArrayListMap) {
                String defaultLocale = Locale.getDefault().toString();
                String defaultLanguage = Locale.getDefault().getLanguage();
                String localeToUse = "en";
                if (stringArrayListMap.containsKey(defaultLocale)) {
                    localeToUse = defaultLocale;
                } else if (stringArrayListMap.containsKey(defaultLanguage)) {
                    localeToUse = defaultLanguage;
                }
                List<DefaultSectionInfo> defaultSections = stringArrayListMap.get(localeToUse);
                for (int i = 0; i < defaultSections.size(); i++) {
                    DefaultSectionInfo defaultSection = defaultSections.get(i);
                    final Section section = new Section(defaultSection.remoteid, null, defaultSection.title, "flipboard", defaultSection.imageURL, false);
                    // Each entry goes in at index 1 under the -1 rule, so the followed order is
                    // the reverse of the file: A, B, C end as cover, C, B, A. Each new entry whose
                    // row is stored logs a subscribe event, and only the last entry sets
                    // notifyUsers.
                    addOrFollowSection(section, true, i == defaultSections.size() + -1, "default_toc", null, null);
                }
            }

            public void onError(Throwable t) {
                CrashReporter.reportNonFatal(t, null);
            }
        });
    }

    public boolean hasSections() {
        return this.sections != null && !this.sections.isEmpty();
    }

    /** The user follows at least one topic among its sections. */
    public boolean hasFollowedTopics() {
        if (this.sections != null) {
            for (Section section : this.sections) {
                if (section.isTopic()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The user has been through onboarding once it follows a section of its own: one besides cover
     * stories, which every user gets.
     */
    public boolean isOnboarded() {
        for (Section section : sections) {
            if (section != coverStories && !section.isCoverStories()) {
                return true;
            }
        }
        return false;
    }

    public String describeUserDebug() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n", this.uid, this.sections.size(), this.accounts.size(), this.accounts);
    }

    @Override
    public String toString() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]", this.uid, this.sections.size(), this.accounts.size());
    }

    /**
     * Inserted at the front and announced only when magazines are loaded; otherwise it is dropped.
     */
    public void addMagazine(Magazine magazine) {
        if (this.magazines != null) {
            this.magazines.add(0, magazine);
            scopeEvents.post(new MagazineAddedEvent(this, magazine.remoteid));
        }
    }

    /**
     * Fetches own and contributor magazines in parallel for the manager's current user, saving
     * each list locally. Nothing runs without a Flipboard account or while a fetch is under way.
     */
    public void fetchMagazines() {
        logger.debug("trying to fetch magazines, already fetching %s", this.magazineFetchCount);
        if (!isAccountMissing()) {
            // The counter goes from 0 to 2 atomically, so only one caller starts requests. Each
            // reply decrements it, and MagazinesChangedEvent is posted by a success that brings it
            // to 0. For example, when both succeed the event is posted once; if the later one
            // fails, there is no event.
            if (this.magazineFetchCount.compareAndSet(0, 2)) {
                FlipboardManager.getInstance().getApiClient().getFlapNetwork().getUserMagazines(FlipboardManager.getInstance().getCurrentUser().uid).subscribeOn(Schedulers.io()).subscribe(new LoggingDisposableObserver<MagazineListResult>() {
                    public void onNext(MagazineListResult magazineListResult) {
                        magazines = magazineListResult.magazines;
                        if (magazines == null) {
                            // A mutable empty list, so addMagazine can still insert at the front.
                            magazines = new ArrayList();
                        }
                        saveMagazines(magazines, false);
                        if (magazineFetchCount.decrementAndGet() == 0) {
                            scopeEvents.post(new MagazinesChangedEvent(SocialService.this));
                        }
                    }

                    // A failure only decrements; the other request may still post the event.
                    public void onError(Throwable e) {
                        magazineFetchCount.decrementAndGet();
                        logger.debug("failure fetching magazines: %s", e);
                    }
                });
                FlipboardManager.getInstance().getApiClient().getFlapNetwork().getContributorMagazines(FlipboardManager.getInstance().getCurrentUser().uid).subscribeOn(Schedulers.io()).subscribe(new LoggingDisposableObserver<MagazineListResult>() {
                    public void onNext(MagazineListResult magazineListResult) {
                        contributorMagazines = magazineListResult.magazines;
                        if (contributorMagazines == null) {
                            contributorMagazines = Collections.emptyList();
                        }
                        saveMagazines(contributorMagazines, true);
                        if (magazineFetchCount.decrementAndGet() == 0) {
                            scopeEvents.post(new MagazinesChangedEvent(SocialService.this));
                        }
                    }

                    public void onError(Throwable e) {
                        magazineFetchCount.decrementAndGet();
                        logger.debug("failure fetching contributor magazines: %s", e);
                    }
                });
            }
        }
    }

    /**
     * Swaps a followed section for a new object at the same index: the old one is unfollowed
     * without renumbering, then the new one is inserted where it was and positions are renumbered.
     * For example, a match at index 3 puts the new section at 3; with no match it goes to index 1.
     */
    public Section replaceSection(Section section, String location) {
        int i = 0;
        Section s = null;
        Iterator it = this.sections.iterator();
        while (it.hasNext()) {
            Section candidate = (Section) it.next();
            if (candidate.isSameAs(section)) {
                s = candidate;
                break;
            }
            i++;
        }
        if (s != null) {
            // Removal does not renumber, so the index found above still names the old section's
            // place.
            removeSection(s, false, true, location, null);
        }
        if (s == null) {
            i = -1;
        }
        return addSectionInternal(section, i, true, true, true, location, null, null, true);
    }

    /**
     * Only announces the hidden item; no state changes and nothing is uploaded.
     */
    public void hideItem(FeedItem item) {
        this.hideEvents.post(new HiddenItemEvent(item, flipboard.core.R.string.hidden_item_text_hidden));
    }

    public boolean unfollowSectionSimple(Section section, boolean updateSectionPositions, String location, String partnerId, Ad ad) {
        return unfollowSection(section, updateSectionPositions, location, partnerId, ad, null);
    }

    /**
     * Stores an account. A known key reuses the old row id and meta, skips the write if the meta
     * is unmodified and the accounts are equal, and otherwise updates the row. A new key inserts a
     * row, announces an AccountSession and marks that service's sections for refresh. The
     * Flipboard account also registers the current user for FCM.
     */
    public void addAccount(final Account account) {
        this.database.queryTableInternal("accounts", true, new DatabaseHandler() {
            protected void execute() {
                ContentValues cv = new ContentValues();
                Account oldAccount = SocialService.this.accounts.get(account.getKey());
                cv.put("uid", SocialService.this.uid);
                cv.put("descriptor", JsonHelper.serialize(account.getUserService()));
                cv.put("service", (byte[]) null);
                cv.put("serviceId", (byte[]) null);
                cv.put("name", (byte[]) null);
                cv.put("screenName", (byte[]) null);
                cv.put("email", (byte[]) null);
                cv.put("image", (byte[]) null);
                cv.put("profile", (byte[]) null);
                cv.put("metaData", JsonHelper.serialize(account.getMeta()));
                if (oldAccount != null) {
                    account.setId(oldAccount.getId());
                    account.setMeta(oldAccount.getMeta());
                    // Skipping returns before the meta is marked unmodified and before the crash
                    // key and FCM registration run.
                    if (!account.getMeta().modified && oldAccount.equals(account)) {
                        return;
                    }
                    update(cv, "id = ?", new String[]{String.valueOf(oldAccount.getId())});
                    logger.info("Updated account: %s:%s", account.getService(), oldAccount.getId());
                    SocialService.this.accounts.put(account.getKey(), account);
                } else {
                    account.setId(insert(cv));
                    if (account.getId() >= 0) {
                        logger.debug("added account: %s", account);
                    }
                    SocialService.this.accounts.put(account.getKey(), account);
                    SocialService.scopeEvents.post(new AccountSession(SocialService.this, account));
                    SocialService.this.updateFollowingForAccount(account);
                }
                account.getMeta().modified = false;
                SocialService.this.updateCrashlyticsAccount(account);
                if ("flipboard".equals(account.getService())) {
                    FcmRegistrar.registerCurrentUser();
                }
            }
        });
    }

    /**
     * Only a source URL that addHiddenURL reports as changed posts the hidden-item event and
     * queues an upload.
     */
    public void hideSourceOfItem(FeedItem item) {
        final String url = item.getSourceURL();
        if (url != null) {
            applyChange(new StateMutation() {
                public boolean run() {
                    boolean changed = userState != null && userState.addHiddenURL(url);
                    if (changed) {
                        hideEvents.post(new HiddenItemEvent(item, flipboard.core.R.string.story_hidden_label_title));
                    }
                    return changed;
                }
            });
        }
    }

    /**
     * Unfollows with positions renumbered, passing its own updateSectionPositions as
     * removeSection's notifyUsers. For author sections the following flag is cleared locally and
     * the server is asked to unfollow, restoring the flag if that fails. When the section was
     * removed, topic boards are deleted and the unfollow is reported.
     */
    public boolean unfollowSection(Section section, boolean updateSectionPositions, String location, String partnerId, Ad ad, String method) {
        boolean removed = removeSection(section, true, updateSectionPositions, location, method);
        if (section.isAuthorSection()) {
            final boolean oldFollow = section.isFollowingAuthor();
            // The unfollow goes to the Flipboard service regardless of the section's follow
            // service.
            List<String> userIds = Collections.singletonList(section.getTocSection().getUserid());
            FlipboardManager.getInstance().getApiClient().getFlapNetwork().unfollow(userIds, "flipboard", null).subscribeOn(Schedulers.io()).doOnNext(new Consumer<FlapObjectResult>() {
                public void accept(FlapObjectResult result) {
                    if (!result.success) {
                        throw new RuntimeException("Server says unsuccessful");
                    }
                }
            }).subscribe(new LoggingDisposableObserver<FlapObjectResult>() {
                public void onError(Throwable e) {
                    section.getTocSection().setFollowingAuthor(oldFollow);
                    scopeEvents.post(new FollowingChangedEvent(SocialService.this, section));
                }
            });
            // The flag is cleared locally right after the request is set up, without waiting for
            // the reply.
            section.getTocSection().setFollowingAuthor(false);
            scopeEvents.post(new FollowingChangedEvent(this, section));
        }
        // Reporting and board cleanup only follow an actual removal.
        if (removed) {
            if (section.isTopic()) {
                BoardActions.deleteBoardsForTopic(section, "follow_button");
            }
            AdRuntime.reportFollow(partnerId, ad, true, false);
        }
        return removed;
    }

    /**
     * Passes notifyUsers into addSectionInternal's following slot and following into its
     * notifyUsers slot; positions are always renumbered.
     */
    public Section addSectionAt(Section section, int desiredPosition, boolean notifyUsers, boolean following, String location, String partnerId, String method) {
        return addSectionInternal(section, desiredPosition, true, notifyUsers, following, location, partnerId, method, true);
    }

    public void clearRecommendedBoards() {
        this.recommendedBoards = null;
        scopeEvents.post(new RecommendedBoardsChangedEvent(this));
    }

    public void unmuteAuthors(final List<UserState.MutedAuthor> authors) {
        Logger.main.debug("Usage, unmute authors: %s", (Object) authors);
        applyChange(new StateMutation() {
            public boolean run() {
                if (userState != null) {
                    return userState.unmuteAuthors(authors);
                }
                Logger.main.warn("Can't unmute user, currentState is null");
                return false;
            }
        });
        refreshSectionsNotification();
    }

    /**
     * Inserts at index 1 under the -1 rule. Through addSectionWithPosition, positions are always
     * renumbered, updateSectionPositions lands in addSectionInternal's following slot, and
     * following lands in its notifyUsers slot.
     */
    public Section addOrFollowSection(Section section, boolean updateSectionPositions, boolean following, String location, String partnerId, String method) {
        return addSectionWithPosition(section, updateSectionPositions, following, location, partnerId, method, true);
    }

    public final boolean isAccountMissing() {
        return findAccountByService("flipboard") == null;
    }

    public void unmuteSourceDomains(final List<String> domains) {
        applyChange(new StateMutation() {
            public boolean run() {
                boolean success = userState != null && userState.state != null && userState.state.data != null;
                if (success) {
                    userState.state.data.mutedSourceDomains.removeAll(domains);
                }
                return success;
            }
        });
    }

    /**
     * fromExternal becomes withMethod, which sanitizes the method in the usage event.
     */
    public Section addSectionWithPosition(Section section, boolean updateSectionPositions, boolean following, String location, String partnerId, String method, boolean fromExternal) {
        return addSectionInternal(section, -1, true, updateSectionPositions, following, location, partnerId, method, fromExternal);
    }

    /**
     * A user counts as local only when there is no Flipboard account and the app runs in local
     * mode.
     */
    public final boolean isLocalUser() {
        return isAccountMissing() && FlipboardManager.getInstance().isLocalMode();
    }

    // Sends a pending state change almost immediately instead of waiting for the regular delay.
    public void flushPendingSync() {
        // If the device is offline when the timer fires, nothing is sent and the state stays
        // pending.
        if (this.pendingStateRequest != null) {
            scheduleSync(100L);
        }
    }

    // Names callers also use for the lookups above.
    public Section getSectionById(String sectionId) {
        return findSection(sectionId);
    }

    public boolean isLoggedIn() {
        return hasUid();
    }

    public boolean isSignedIn() {
        return hasUid();
    }

    /**
     * Whether changes of this user go up to the server: the rule applyChangeWithDelay follows.
     */
    public boolean isSyncAllowed() {
        return this.syncDeferred || (!isLocalUser() && hasUid());
    }

    public String getUserId() {
        return this.uid;
    }

    public Account getAccount(String service) {
        return findAccountByService(service);
    }

    public Account findAccount(String service) {
        return findAccountByService(service);
    }

    public Magazine findMagazine(String magazineTarget) {
        return findMagazineByTarget(magazineTarget);
    }

    public boolean isAnonymous() {
        return isAccountMissing();
    }

    /**
     * A user without a Flipboard account may read but not comment or vote.
     */
    public boolean isReadOnly() {
        return isAccountMissing();
    }

    /**
     * Whether this user blocked the user with that id on Flipboard. The blocked users are fetched
     * from the server on the first question and again after each refreshBlockedUsers().
     */
    public boolean isBlocked(String userid) {
        if (!blockedUsersLoaded) {
            refreshBlockedUsers();
        }
        // A null id is never blocked, and before the first reply arrives every id reads as not
        // blocked.
        return userid != null && blockedUserIds.contains(userid);
    }

    /**
     * Fetches the users this user blocked on Flipboard; a user without a uid has none.
     */
    public void refreshBlockedUsers() {
        if (!hasUid()) {
            return;
        }
        blockedUsersLoaded = true;
        FlipboardManager.getInstance().getApiClient().getFlapNetwork().blocks("flipboard").subscribeOn(Schedulers.io()).subscribe(new LoggingDisposableObserver<BlockedUsersResponse>() {
            public void onNext(BlockedUsersResponse response) {
                Set<String> ids = new HashSet<>();
                if (response.items != null) {
                    for (FeedSectionLink link : response.items) {
                        if (link.userID != null) {
                            ids.add(link.userID);
                        }
                    }
                }
                // The set is cleared and refilled, so a reply with no items empties it; links
                // without a user id are skipped.
                blockedUserIds.clear();
                blockedUserIds.addAll(ids);
            }
        });
    }

    /**
     * Internal users are those running an internal (debuggable) build; they see the internal tools
     * and experiment details.
     */
    public boolean isInternal() {
        return FlipboardManager.getInstance().isInternalBuild();
    }

    public Section addSection(Section section, boolean updateSectionPositions, boolean following, String location, String partnerId, String method) {
        return addOrFollowSection(section, updateSectionPositions, following, location, partnerId, method);
    }

    public Section addSection(Section section, int desiredPosition, boolean notifyUsers, boolean following, String location, String partnerId, String method) {
        return addSectionAt(section, desiredPosition, notifyUsers, following, location, partnerId, method);
    }

    /**
     * Carries the item the feedback refers to, with the reason as the event's enum type.
     */
    public static class FeedbackEvent extends EnumEventBus.EnumEvent<FeedbackReason> {
        public final FeedItem item;

        public FeedbackEvent(FeedbackReason type, FeedItem item) {
            super(type);
            this.item = item;
        }
    }

    public enum FeedbackReason {
        FLAGGED_ITEM,
        DISINTEREST,
        OFF_TOPIC,
        REPORT_PAYWALL,
        MUTED_ITEM,
        UNMUTED_SOURCE
    }

    /**
     * messageResId holds the string resource passed by the poster, such as
     * story_hidden_label_title.
     */
    @Deprecated
    public static abstract class HideEvent extends EnumEventBus.EnumEvent<HideEvent.HideType> {
        public final int messageResId;

        public static enum HideType {
            ITEM_HIDDEN,
            SOURCE_MUTED
        }

        public HideEvent(HideType type, int messageResId) {
            super(type);
            this.messageResId = messageResId;
        }
    }

    public static class HiddenItemEvent extends HideEvent {
        public final FeedItem item;

        public HiddenItemEvent(FeedItem item, int messageResId) {
            super(HideType.ITEM_HIDDEN, messageResId);
            this.item = item;
        }
    }

    public static class SourceMutedEvent extends HideEvent {
        public SourceMutedEvent(int messageResId) {
            super(HideType.SOURCE_MUTED, messageResId);
        }
    }

    public interface ActionCallback {
        void onFailure();

        void onSuccess();
    }

    /**
     * The revision of the user state held here; -1 before any state was loaded.
     */
    public int getStateRevision() {
        return userState == null ? -1 : userState.getRevision();
    }

    /**
     * The mute education of the briefing is not shown to a user who already mutes authors or
     * source domains.
     */
    public boolean isMuteEduSuppressed() {
        // Not suppressed when no state is held or the state is empty; otherwise any muted author
        // or muted source domain suppresses it.
        if (userState == null || userState.empty()) {
            return false;
        }
        UserState.Data data = userState.state.data;
        return !data.mutedAuthors.isEmpty() || !data.mutedSourceDomains.isEmpty();
    }
}
