package flipboard.boxer.network;

import java.util.LinkedHashMap;
import java.util.Map;

import flipboard.boxer.BoxerApplication;
import flipboard.toolbox.usage.UsageManager;

/**
 * The briefing's usage context: the experiments this client takes part in, how the app was last
 * entered, the user and the app version its reports carry.
 */
public class BoxerUsageManager {
    private static BoxerUsageManager instance;

    private final Map<String, String> clientExperiments = new LinkedHashMap<>();
    private String appEntryPoint;

    public static synchronized BoxerUsageManager getInstance() {
        if (instance == null) {
            instance = new BoxerUsageManager();
        }
        return instance;
    }

    /** The experiment's cell this client is in; a later cell of the same experiment replaces it. */
    public synchronized void addClientExperiment(String experimentId, String cellId) {
        clientExperiments.put(experimentId, cellId);
    }

    public synchronized void setAppEntryPoint(String entryPoint) {
        appEntryPoint = entryPoint;
    }

    /** The briefing account's uid; 0 before the app has a token. */
    /**
     * An item age (milliseconds since it was created) worth reporting with an item event: from now to a month back
     * (a clock gone wrong, or an item's missing date, gives none).
     */
    public static boolean isValidItemAge(long age) {
        return age >= 0 && age <= 30L * 24 * 60 * 60 * 1000;
    }

    public long getUserId() {
        AccessToken token = OAuthManager.getInstance().getCachedAccessToken();
        return token == null ? 0 : token.uid;
    }

    public String getVersion() {
        return UsageManager.INSTANCE.constructAppVersionString("3.4.4", BoxerApplication.Companion.getBuildNumber(), false, false);
    }

    /** The device's network connection came or went. */
    public static class NetworkConnectionChangedEvent {
    }
}
