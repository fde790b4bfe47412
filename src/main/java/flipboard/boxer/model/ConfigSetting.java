/*
 * Holds a single Gson-exposed flag, off unless parsed JSON sets it.
 */
package flipboard.boxer.model;

import com.google.gson.annotations.Expose;

public class ConfigSetting {
    @Expose public boolean nativeAdsEnabled = false;
}
