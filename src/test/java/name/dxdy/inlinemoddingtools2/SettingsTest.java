/*
 * Covers two settings screens. On NetworkSettingsActivity it checks the background-refresh network
 * switches and the clear-cache button; on SettingsActivity, the toolbox integration switch and Up
 * navigation. Each switch change is checked in the shared preferences file and again by building
 * the screen anew, which must show the stored state. NetworkSettingsActivity is reached by
 * clicking its entry in SettingsActivity and building it from the intent that click started.
 */
package name.dxdy.inlinemoddingtools2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Window;
import android.widget.Switch;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;
import name.dxdy.inlinemoddingtools2.utils.ToolboxSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends RedditTestBase {

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the app keeps its settings in this named file.
        return app().getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", 0);
    }

    private static NetworkSettingsActivity openNetworkSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "Network & Data Settings");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(NetworkSettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NetworkSettingsActivity.class, intent).setup().get();
    }

    private static Switch mobile(NetworkSettingsActivity a) {
        return (Switch) a.findViewById(R.id.chckBackgroundNotificationsMobile);
    }

    private static Switch wifi(NetworkSettingsActivity a) {
        return (Switch) a.findViewById(R.id.chckBackgroundNotificationsWifi);
    }

    @Test
    public void networkSwitchesPersistAndClearCacheCountsEntries() throws Exception {
        NetworkSettingsActivity screen = openNetworkSettings();
        // Defaults before any change: mobile off, Wi-Fi on.
        assertFalse(mobile(screen).isChecked());
        assertTrue(wifi(screen).isChecked());

        mobile(screen).performClick();
        // A click saves at once. Reading Wi-Fi with default false proves its key was written as
        // true, since a missing key would return false.
        assertTrue(prefs().getBoolean("network_settings_activity_domobile", false));
        assertTrue(prefs().getBoolean("network_settings_activity_dowifi", false));
        wifi(screen).performClick();
        // Default true here, so only a stored false passes.
        assertFalse(prefs().getBoolean("network_settings_activity_dowifi", true));

        // A freshly built screen has to show the stored values rather than the defaults.
        screen = openNetworkSettings();
        assertTrue(mobile(screen).isChecked());
        assertFalse(wifi(screen).isChecked());

        // The cache holds the 6 modqueue items and the modqueue list itself.
        signIn();
        // The count is taken only after the modqueue entry has reached the cache; checking earlier
        // would find fewer entries.
        waitUntil(() -> RedditDataCache.getInstance().getModqueueEntry().isPresent());
        click(screen, "Clear Cache");
        assertEquals("Cleared 7 elements from the cache.", ShadowToast.getTextOfLatestToast());
        click(screen, "Clear Cache");
        // A second clear reports zero, so the number counts entries actually removed, not a fixed
        // size.
        assertEquals("Cleared 0 elements from the cache.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolboxSwitchPersistsAndTogglesIntegration() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch toolbox = (Switch) settings.findViewById(R.id.settings_toolbox);
        assertTrue(toolbox.isChecked());
        // Integration is on by default, and the switch agrees with ToolboxSettings.
        assertTrue(ToolboxSettings.getInstance().isIntegrationEnabled(app()));

        toolbox.performClick();
        // Default true, so only a stored false passes; ToolboxSettings has to follow the same
        // value.
        assertFalse(prefs().getBoolean(ToolboxSettings.toolboxIntegrationKey, true));
        assertFalse(ToolboxSettings.getInstance().isIntegrationEnabled(app()));
        // A rebuilt screen must read the stored false back into the switch.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        toolbox = (Switch) settings.findViewById(R.id.settings_toolbox);
        assertFalse(toolbox.isChecked());

        toolbox.performClick();
        assertTrue(ToolboxSettings.getInstance().isIntegrationEnabled(app()));

        // Up navigates to MainScreen (Robolectric itself doesn't carry out navigateUpTo).
        assertTrue(settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        assertEquals(MainScreen.class.getName(), settings.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
