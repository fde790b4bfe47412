/*
 * Keeps a local copy of one named remote static file, fetched through the API client with ETag and
 * Last-Modified validators, and falls back to a bundled asset for the names in BUNDLED_FILES.
 * fetchRemote decides whether a download is due from connectivity, download restriction and file
 * age, and handleResponse stores a 200 body by writing a ".new" file and renaming it over the
 * local copy. Listeners get the bytes through notifyListeners or addListener. The ready flag,
 * guarded by this object's monitor, wakes waitUntilReady, and publishReady posts to observeReady
 * subscribers. Failures schedule a single pending TimerTask that calls checkForUpdate again.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.util.Pair;

import androidx.collection.ArrayMap;

import flipboard.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import okio.Sink;

import app.rx.EventBus;
import app.rx.LoggingDisposableObserver;

import app.util2.Hashing;

import retrofit2.Response;

import okio.Okio;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Predicate;

/**
 * A remote file that is downloaded and cached locally, with a bundled asset as fallback for some files.
 */
public class CachedRemoteFile {
    static final Logger LOG = Logger.MAIN;

    /**
     * Read by readBytes when no downloaded copy exists; filled only in the static block and only
     * read afterwards.
     */
    private static final Map<String, String> BUNDLED_FILES = new ArrayMap<>();

    // name of the remote file
    final String remoteName;

    // if this is not null, we will try again to fetch the remote file
    TimerTask refreshTask;

    // ready means a downloaded or bundled version of the file can be read
    boolean ready;
    /**
     * Set by resolveLocalFile; its modification time serves as the download time in the staleness
     * check.
     */
    private File localFile;

    private EventBus<CachedRemoteFile> readySubject = new EventBus<>();

    /**
     * An IOException thrown from onContent is taken as a bad local copy: the caller deletes the
     * file and schedules a retry.
     */
    public interface Listener {
        public void onContent(String remoteFilename, byte[] data, boolean stale) throws IOException;

        public void onError(String message);
    }

    /**
     * addListener skips duplicates; notifyListeners walks the list from the end.
     */
    final List<Listener> listeners = new ArrayList<>();

    static {
        BUNDLED_FILES.put("config.json", "config/config.json");
        BUNDLED_FILES.put("dynamicStrings.json", "config/dynamicStrings.json");
        BUNDLED_FILES.put("services.json", "config/services.json");
        // Maps a versioned remote name to an unversioned asset file.
        BUNDLED_FILES.put("briefing-category-map-v2.json", "briefing-category-map.json");
    }

    /**
     * Resolving the path here makes ready true from the start when a downloaded copy or a bundled
     * asset exists.
     */
    CachedRemoteFile(String remoteName) {
        this.remoteName = remoteName;
        resolveLocalFile();
    }

    /**
     * Clears ready and deletes the downloaded copy, so readBytes falls back to a bundled asset if
     * there is one, then asks for a new download in 2 seconds.
     */
    private void removeLocalCopyOnError(IOException e) {
        Logger.MAIN.error("Removing local copy of remote %s: exception=%E", remoteName, e);
        setReady(false);
        localFile.delete();
        scheduleRetry(2000);
    }

    /**
     * fg marks a caller that wants listeners notified and readiness published even when no
     * download happens; checkForUpdate passes false, while forceRefresh and reload pass true.
     */
    private void fetchRemote(final boolean fg) {
        final FlipboardManager fm = FlipboardManager.getInstance2();
        final boolean connected = FlipboardManager.getInstance2().getNetworkManager().isConnected();
        final boolean downloadRestricted = FlipboardManager.getInstance2().getNetworkManager().isDownloadRestricted();
        long updateFreq = fm.getRefetchInterval();
        boolean powerSaveMode = FlipboardManager.getInstance2().getNetworkManager().isPowerSaveMode();
        // Example: a one-hour refetch interval becomes 86,400,000 ms in power save, so a copy
        // fetched 5 hours ago still counts as fresh.
        if (powerSaveMode) {
            // ensure no more than one download per day in power save mode
            updateFreq = Math.max(updateFreq, 1000*3600*24);
        }
        // A missing local file reports lastModified 0, so it always counts as stale.
        final boolean stale = System.currentTimeMillis() - localFile.lastModified() >= updateFreq;
        // On this path a foreground caller gets the current bytes with stale=false; these may come
        // from the bundle, or listeners get onError.
        if (!connected || downloadRestricted || (ready && !stale)) {
            if (fg) {
                LOG.debug("not fetching %s: ready=%s", remoteName, ready, true);
                notifyListeners(false);
                publishReady();
            }
            return;
        }

        // Both validators are null when no local copy exists, so the request carries no conditions
        // and a full body is expected.
        final Pair<String, String> cacheHeaders = getCacheHeaders();
        final String eTag = cacheHeaders.first;
        String modifiedSince = cacheHeaders.second;
        FlipboardManager.getInstance2().getApiClient().fetchStaticFile(remoteName, eTag, modifiedSince)
                .filter(new Predicate<Response<ResponseBody>>() {
                    @Override
                    public boolean test(Response<ResponseBody> response) {
                        // A stored 200 body passes. Otherwise (a 304, or a failed save) only a
                        // foreground request passes, so its caller is still notified.
                        return handleResponse(response.code(), response.body(), response.headers(), CachedRemoteFile.this) || fg;
                    }
                })
                .subscribe(new LoggingDisposableObserver<Response<ResponseBody>>() {
                    @Override
                    public void onNext(Response<ResponseBody> r) {
                        // Reached for a stored 200 and, for foreground calls only, also for a 304
                        // or a failed save; listeners then receive stale=true.
                        LOG.info("%s: ready", remoteName);
                        notifyListeners(true);
                        publishReady();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.debug("failed to load %s: %s", remoteName, e.getMessage());

                        // if we have a ready version, schedule a retry after a minute, otherwise sooner
                        scheduleRetry(ready ? 60000 : 5000);
                    }
                });
    }

    /**
     * Applies one response to the file's local copy and returns true only when a 200 body was
     * written and renamed into place. A 304 only touches the file time, so the next staleness
     * check counts from now. A 418 throws an Error carrying the X-Flipboard-Reason header or a
     * default text, and any other code, or a 200 without a body, also throws an Error. Only an
     * IOException is caught here. The body is closed in every case.
     */
    public static boolean handleResponse(int responseCode, ResponseBody responseBody, Headers lastResponseHeadersSeen, CachedRemoteFile backfillFile) {
        File localFile = backfillFile.getLocalFile();
        // Writing to a sibling ".new" file keeps the current copy readable until the new one is
        // complete.
        File tempFile = new File(localFile.toString() + ".new");
        boolean success = false;
        try {
            if (responseCode == 304) {
                // no changes since last time
                localFile.setLastModified(System.currentTimeMillis());
            } else if (responseCode == 418) {
                String reason = lastResponseHeadersSeen.get("X-Flipboard-Reason");
                if (reason == null) {
                    reason = "service down for maintenance";
                }
                throw new Error(reason);
            } else if (responseCode == 200 && responseBody != null) {
                // got a new version
                Sink outputStream = Okio.sink(tempFile);
                try {
                    responseBody.source().readAll(outputStream);
                } finally {
                    outputStream.close();
                }

                // replace the old file version
                if (localFile.exists()) {
                    localFile.delete();
                }
                if (!tempFile.renameTo(localFile)) {
                    throw new Error("couldn't rename " + tempFile + " to " + localFile);
                }

                // store the cache headers
                SharedPreferences.Editor editor = FlipboardManager.getInstance2().getPrefs().edit();

                String lastModified = lastResponseHeadersSeen.get("Last-Modified");
                if (lastModified != null) {
                    editor.putString(backfillFile.getLastModifiedKey(), lastModified);
                } else {
                    editor.remove(backfillFile.getLastModifiedKey());
                }
                String etag = lastResponseHeadersSeen.get("Etag");
                if (etag != null) {
                    editor.putString(backfillFile.getEtagKey(), etag);
                } else {
                    editor.remove(backfillFile.getEtagKey());
                }
                editor.apply();

                success = true;
            } else {
                // TODO: should we schedule a retry?
                String err = "unexpected http response";
                if (responseBody != null) {
                    err += ": " + responseBody.toString();
                }
                throw new Error(err);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Removing the partial temp file keeps a half-written body out of later reads; the
            // retry comes after 60 s with a ready copy and 5 s without.
            tempFile.delete();
            backfillFile.scheduleRetry(backfillFile.ready ? 60000 : 5000);
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
        return success;
    }

    /**
     * Reads the bytes once for a single listener. A read that fails inside readBytes yields null
     * and onError. An IOException from the listener deletes the local copy.
     */
    private void deliverLocalTo(Listener listener, boolean stale) {
        try {
            byte[] data = readBytes();
            if (data != null) {
                setReady(true);
                listener.onContent(remoteName, data, stale);
            } else {
                listener.onError("missing local file for: " + remoteName);
            }
        } catch (IOException e) {
            removeLocalCopyOnError(e);
        }
    }

    /**
     * notifyAll runs only on a real change; threads in waitUntilReady recheck the flag and return
     * once it is true.
     */
    private synchronized void setReady(boolean ready) {
        if (this.ready != ready) {
            this.ready = ready;
            notifyAll();
        }
    }

    /**
     * A listener added while ready gets the current bytes at once with stale=false, so it need not
     * wait for the next fetch.
     */
    void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (ready) {
            deliverLocalTo(listener, false);
        }
    }

    public void checkForUpdate() {
        fetchRemote(false);
    }

    /**
     * Clearing ready defeats the "ready and fresh" shortcut in fetchRemote, so a download is
     * attempted whenever the network allows one.
     */
    public void forceRefresh() {
        setReady(false);
        fetchRemote(true);
    }

    /**
     * Recomputes the path first; the base URL is part of the hashed name, so a changed base URL
     * selects a different local copy before fetching.
     */
    public void reload() {
        resolveLocalFile();
        fetchRemote(true);
    }

    public String getLastModifiedKey() {
        return "LastModified-" + remoteName;
    }

    public File getLocalFile() {
        return localFile;
    }

    public Observable<CachedRemoteFile> observeReady() {
        return readySubject.getStream();
    }

    /**
     * First holds the ETag and second the Last-Modified value; both stay null without a local
     * copy, even if preferences still hold values.
     */
    public Pair<String, String> getCacheHeaders() {
        String etag = null;
        String modifiedSince = null;
        String key = getEtagKey();
        String lastModifiedKey = getLastModifiedKey();
        if (getLocalFile().exists()) {
            etag = FlipboardManager.getInstance2().getPrefs().getString(key, null);
            modifiedSince = FlipboardManager.getInstance2().getPrefs().getString(lastModifiedKey, null);
        }
        return new Pair<>(etag, modifiedSince);
    }

    public String getEtagKey() {
        return "ETag-" + remoteName;
    }

    boolean isBundled() {
        return BUNDLED_FILES.containsKey(remoteName);
    }

    /**
     * Prefers the downloaded copy over the bundled asset, and returns null, after logging, when
     * neither exists or any IOException occurs.
     */
    public byte[] readBytes() {
        try {
            // if we've got a new version locally, use that
            InputStream inputStream = null;
            if (localFile.exists()) {
                LOG.debug("Reading from downloaded version for " + remoteName);
                inputStream = new FileInputStream(localFile);
            } else if (BUNDLED_FILES.containsKey(remoteName)) {
                LOG.debug("Reading bundled version for " + remoteName);
                inputStream =
                        FlipboardManager.getInstance2().getAssets().open(BUNDLED_FILES.get(remoteName));
            }

            if (inputStream != null) {
                // If fewer bytes arrive than available() reported, readFully throws an
                // EOFException, which the outer catch turns into null.
                byte data[] = new byte[inputStream.available()];
                try {
                    new DataInputStream(inputStream).readFully(data);
                } finally {
                    inputStream.close();
                }
                return data;
            } else {
                LOG.error("failed to load %s", remoteName);
                return null;
            }
        } catch (IOException e) {
            LOG.error("failed to load %s", remoteName);
            return null;
        }
    }

    /**
     * Reads once and delivers the same array, or the same error text when nothing could be read,
     * to every listener. Walking backwards means a listener that removes itself during its
     * callback does not make the loop skip the next one. An IOException from any listener stops
     * delivery to the rest and removes the local copy.
     */
    void notifyListeners(boolean stale) {
        byte[] data = readBytes();

        String error = null;
        if (data == null) {
            error = "failed to load file: " + remoteName;
        }

        try {
            setReady(true);
            for (int i = listeners.size() - 1; i >= 0; i--) {
                Listener listener = listeners.get(i);
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onContent(remoteName, data, stale);
                }
            }
        } catch (IOException e) {
            removeLocalCopyOnError(e);
        }
    }

    void publishReady() {
        setReady(true);
        readySubject.post(this);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * At most one retry is pending. While refreshTask is set, further calls are ignored whatever
     * their delay: a 5000 ms request made while a 60000 ms task is pending changes nothing.
     * Nothing is scheduled while downloads are restricted.
     */
    synchronized void scheduleRetry(long delay) {
        if (FlipboardManager.getInstance2().getNetworkManager().isDownloadRestricted()) {
            return;
        }

        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    checkForUpdate();
                    // Cleared under the same lock after checkForUpdate returns, so a later failure
                    // can schedule a new task.
                    synchronized (CachedRemoteFile.this) {
                        refreshTask = null;
                    }
                }
            };
            FlipboardManager.getInstance2().getTimer().schedule(refreshTask, delay);
        }
    }

    /**
     * The name is the SHA-1 of base URL, "/v1/static/" and the remote name, with "_1" appended,
     * inside the shared directory. ready follows whether that file exists or a bundled asset
     * covers the name.
     */
    void resolveLocalFile() {
        FlipboardManager manager = FlipboardManager.getInstance2();
        String file = FlapBaseUrlSettings.getBaseUrl() + "/v1/static/" + remoteName;
        localFile = new File(manager.getSharedDir(), Hashing.sha1(file) + "_1");
        setReady(localFile.exists() || isBundled());
    }

    /**
     * Returns once ready is true or timeout milliseconds have passed, without telling which.
     * Elapsed time is recomputed after each wake, so early wakeups only shorten the next wait. A
     * timeout of 0 or less returns at once instead of waiting forever.
     */
    public synchronized void waitUntilReady(long timeout) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;

        while (elapsedTime < timeout && !ready) {
            wait(timeout - elapsedTime);
            elapsedTime = System.currentTimeMillis() - startTime;
        }
    }
}
