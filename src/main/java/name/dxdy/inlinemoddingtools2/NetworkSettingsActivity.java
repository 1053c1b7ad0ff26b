/*
 * Settings screen with two network switches stored in the shared preferences file, plus a button
 * that empties RedditDataCache. A click on either switch writes the state of both, and the cache
 * button reports how many elements clearCache removed.
 */
package name.dxdy.inlinemoddingtools2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Switch;
import android.widget.Toast;

import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;

public class NetworkSettingsActivity extends AppCompatActivity {

    private Switch mobileSwitch;
    private Switch wifiSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_settings);

        // Restore preferences
        SharedPreferences settings = getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE);
        mobileSwitch = (Switch) findViewById(R.id.chckBackgroundNotificationsMobile);
        // When nothing has been saved yet, mobile defaults to off and Wi-Fi (below) to on.
        mobileSwitch.setChecked(settings.getBoolean("network_settings_activity_domobile", false));

        mobileSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        wifiSwitch = (Switch) findViewById(R.id.chckBackgroundNotificationsWifi);
        wifiSwitch.setChecked(settings.getBoolean("network_settings_activity_dowifi", true));

        wifiSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        findViewById(R.id.clearCache).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // clearCache returns the number of removed elements, which the toast reports; for
                // example, 7 shows "Cleared 7 elements from the cache."
                int numCleared = RedditDataCache.getInstance().clearCache();
                Toast.makeText(NetworkSettingsActivity.this, "Cleared " + Integer.toString(numCleared) + " elements from the cache.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Writes both values together, so a click on either switch stores the current state of both;
     * commit writes synchronously before returning.
     */
    private void saveSettings() {
        SharedPreferences settings = getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("network_settings_activity_domobile", mobileSwitch.isChecked());
        editor.putBoolean("network_settings_activity_dowifi", wifiSwitch.isChecked());
        editor.commit();
    }
}
