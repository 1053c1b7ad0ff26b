/*
 * Holds boolean settings in one lazily created shared instance, starting from defaults and taking
 * the stored value from the app's private preferences file when a setting is queried.
 * isIntegrationEnabled loads before answering, and reset clears the map and restores the defaults.
 */
package name.dxdy.inlinemoddingtools2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class ToolboxSettings {
    public static String toolboxIntegrationKey = "toolboxIntegration";

    private static ToolboxSettings instance;
    private HashMap<String, Boolean> values = new HashMap<>();
    private boolean loaded = false;

    private ToolboxSettings() {
        setDefaults();
    }

    private void setDefaults() {
        values.put(toolboxIntegrationKey, true);
    }

    /**
     * A stored preference wins, and the current map value is used only as the fallback when
     * nothing is stored.
     */
    private void loadPreference(Context context) {
        if(! loaded) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", Context.MODE_PRIVATE);

            values.put(toolboxIntegrationKey,
                    sharedPreferences.getBoolean(toolboxIntegrationKey, values.get(toolboxIntegrationKey)));
        }
    }

    public static ToolboxSettings getInstance() {
        if(instance == null) {
            instance = new ToolboxSettings();
        }

        return instance;
    }

    public boolean isIntegrationEnabled(Context context) {
        loadPreference(context);

        return values.get(toolboxIntegrationKey);
    }

    public void reset() {
        loaded = false;

        values.clear();
        setDefaults();
    }
}
