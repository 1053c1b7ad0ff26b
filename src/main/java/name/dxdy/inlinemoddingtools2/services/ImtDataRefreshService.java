/*
 * Runs one background modqueue check per start. It first decides, from the connection type and the
 * stored preferences, whether fetching is allowed. It then asks RedditDataCache for the modqueue
 * and counts the entry ids not marked as seen, posting a notification when there are any. The
 * early return and both callbacks end with stopSelf for the same startId.
 */
package name.dxdy.inlinemoddingtools2.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import name.dxdy.inlinemoddingtools2.AuthManager;
import name.dxdy.inlinemoddingtools2.ModqueueItemListActivity;
import name.dxdy.inlinemoddingtools2.R;
import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;

/**
 * Started by MainScreen's alarm. Refreshes the modqueue when the network settings allow it and
 * a sign-in is stored, and notifies about items not yet seen.
 */
public class ImtDataRefreshService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final SharedPreferences settings = getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE);
        // Fetching on Wi-Fi is on unless disabled, and fetching on mobile data is off unless
        // enabled.
        boolean allowed = AuthManager.isOnWifi(this)
                ? settings.getBoolean("network_settings_activity_dowifi", true)
                : settings.getBoolean("network_settings_activity_domobile", false);
        // A stored sign-in is restored by an AsyncTask that runs before the modqueue fetch's.
        if (!allowed || AuthManager.getInstance(this).getLastUsername() == null) {
            stopSelf(startId);
            // START_NOT_STICKY keeps Android from restarting the service after it has been killed.
            return START_NOT_STICKY;
        }
        RedditDataCache.getInstance().fetchModqueue(new RedditDataCache.ModqueueUpdateListener() {
            @Override
            public void onUpdate(RedditDataCache.ModqueueEntry entry) {
                // The seen set is reloaded from the preferences right before counting, so items
                // marked as seen since the last load are not counted.
                RedditDataCache.getInstance().loadSeen(settings);
                int unseen = 0;
                for (String id : entry.getIds()) {
                    if (!RedditDataCache.getInstance().isSeen(id)) unseen++;
                }
                if (unseen > 0) notifyUnseen(unseen);
                // Stopping with this startId stops the service only if no later start request has
                // arrived in the meantime.
                stopSelf(startId);
            }

            @Override
            public void onError() {
                stopSelf(startId);
            }

            @Override
            public String getName() {
                return "ImtDataRefreshService";
            }
        });
        return START_NOT_STICKY;
    }

    private void notifyUnseen(int unseen) {
        // FLAG_UPDATE_CURRENT reuses any existing matching pending intent and updates it, rather
        // than creating another.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, ModqueueItemListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(unseen + (unseen == 1 ? " new modqueue item" : " new modqueue items"))
                .setContentText("Tap to open your modqueue.")
                .setContentIntent(open)
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and cannot be bound.
        return null;
    }
}
