/*
 * Shows an internal settings screen loaded from the prefs_internal XML and keeps each preference's
 * summary in step with its stored value. The fragment registers a change listener on the app's
 * default shared preferences in onCreate and removes it in onDestroy. Between those calls, each
 * change to a handled key updates that key's summary. Blank override values, and server URLs that
 * are blank or invalid, are removed from storage, and the URL summaries then fall back to the
 * defaults from FleaClient and FlintOverrides.
 */
package flipboard.boxer.gui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import flipboard.boxer.BoxerApplication;
import flipboard.boxer.app.R;
import flipboard.boxer.network.FleaClient;
import flipboard.service.FlintOverrides;

public class InternalSettingsFragment extends PreferenceFragment {

    /**
     * Set in the constructor, so it is ready before onCreate registers the listener.
     */
    private SharedPreferences preferences;

    public InternalSettingsFragment() {
        preferences = PreferenceManager.getDefaultSharedPreferences(BoxerApplication.getInstance().getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        addPreferencesFromResource(R.xml.prefs_internal);
        // The listener only reacts to later changes, so the summaries for already-stored values
        // are filled once here.
        refreshSummaries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    @Override
    public void onDestroy() {
        // The listener belongs to this fragment, so without this step later preference changes
        // would still reach a destroyed fragment's summaries.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onDestroy();
    }

    /**
     * Kept as a field because the same instance must be passed to both register and unregister.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            switch (key) {
                case "apiserver_baseurl":
                    // The briefing client keeps the base URL it was built with: the next one takes the new setting.
                    FleaClient.clearInstance();
                    updateApiServerSummary();
                    break;
                case "adserver_baseurl":
                    updateAdServerSummary();
                    break;
                case "order_override":
                case "ad_override":
                    String value = sharedPreferences.getString(key,null);
                    // A whitespace-only override such as "  " is deleted. The removal fires this
                    // listener again with a null value, which then only refreshes the summary.
                    if(value!=null && value.trim().equals(""))
                        sharedPreferences.edit().remove(key).apply();
                    updateSummary(key);
                    break;
                // Keys not listed here have no summary to keep in step.
                default:
                    // Nothing to do
            }
        }
    };

    private void refreshSummaries() {
        // Add summaries here manually when settings are changed
        updateApiServerSummary();
        updateSummary("order_override");
        updateSummary("ad_override");
        updateAdServerSummary();
    }

    /**
     * A key with no stored value leaves the summary null. A key missing from the screen is
     * skipped.
     */
    private void updateSummary(String preferenceKey) {
        Preference preference = findPreference(preferenceKey);
        String newValue = preferences.getString(preferenceKey,null);
        if (preference != null) {
            preference.setSummary(newValue);
        }
    }

    private void updateAdServerSummary() {
        String newApiServerBaseUrl = preferences.getString("adserver_baseurl",null);
        // For example, "not a url" fails isValidUrl, so it is removed and the summary shows
        // FlintOverrides.getBaseUrl(). The removal re-enters this method with null through the
        // listener.
        if (newApiServerBaseUrl != null && (newApiServerBaseUrl.trim().equals("") || !URLUtil.isValidUrl(newApiServerBaseUrl))) {
            preferences.edit().remove("adserver_baseurl").apply();
            newApiServerBaseUrl = null;
        }
        if(newApiServerBaseUrl == null)
            newApiServerBaseUrl = FlintOverrides.getBaseUrl();
        Preference adServerPref = findPreference("adserver_baseurl");
        adServerPref.setSummary(newApiServerBaseUrl);
    }

    /**
     * Applies the same rules as the ad server, with the default taken from FleaClient.
     */
    private void updateApiServerSummary() {
        String newApiServerBaseUrl = preferences.getString("apiserver_baseurl",null);
        if (newApiServerBaseUrl != null && (newApiServerBaseUrl.trim().equals("") || !URLUtil.isValidUrl(newApiServerBaseUrl))) {
            preferences.edit().remove("apiserver_baseurl").apply();
            newApiServerBaseUrl = null;
        }
        if(newApiServerBaseUrl == null)
            newApiServerBaseUrl = FleaClient.getAPIServeBaseUrlDefault();
        Preference adServerPref = findPreference("apiserver_baseurl");
        adServerPref.setSummary(newApiServerBaseUrl);
    }
}
