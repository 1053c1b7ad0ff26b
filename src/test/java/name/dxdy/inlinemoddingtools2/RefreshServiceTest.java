/*
 * Checks the background refresh that MainScreen's alarm starts, and when it posts a notification
 * or stays silent. Each test first launches MainScreen to capture the intent its alarm would fire.
 * It then sets up sign-in, the network type and the preference switches, starts
 * ImtDataRefreshService with that intent, and drives the main looper through waitUntil until a
 * notification appears or the service stops itself. Where a test models the alarm waking a new
 * process, forgetSingletons runs between the setup and the start, so the service must rebuild its
 * state from the shared preferences alone.
 */
package name.dxdy.inlinemoddingtools2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import name.dxdy.inlinemoddingtools2.services.ImtDataRefreshService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class RefreshServiceTest extends RedditTestBase {

    /** The intent that MainScreen's alarm fires. */
    private static Intent alarmIntent() {
        // Launching the screen is what schedules the alarm. The next scheduled alarm's
        // PendingIntent is unwrapped to the Intent it would fire, so the service is started
        // exactly as the alarm would start it.
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        AlarmManager am = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
    }

    private static ImtDataRefreshService run(Intent intent) {
        // startCommand(0, 1) delivers the intent through onStartCommand with flags 0 and start id
        // 1. The outcome shows up later, so callers poll with waitUntil instead of checking right
        // away.
        return Robolectric.buildService(ImtDataRefreshService.class, intent).startCommand(0, 1).get();
    }

    private static List<Notification> notifications() {
        // Every notification posted so far through the shadowed NotificationManager; it is an
        // empty list when nothing was posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void onWifi() {
        // Makes the active network a connected Wi-Fi network. The Wi-Fi switch is on by default,
        // as SettingsTest shows, so this alone lets a signed-in refresh through.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the service and waits until it has stopped itself; nothing may have been posted. */
    private static void assertNothingPosted(Intent intent) throws Exception {
        // Waiting for isStoppedBySelf instead of a fixed time makes the empty check meaningful: it
        // runs only after the service has finished, so a late notification can't slip past it.
        ImtDataRefreshService service = run(intent);
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void alarmRefreshNotifiesAboutUnseenItemsAndOpensTheModqueue() throws Exception {
        Intent intent = alarmIntent();
        signIn();
        forgetSingletons(); // the alarm starts a new process, with the sign-in stored
        onWifi();
        run(intent);
        // The title counts every modqueue item that hasn't been seen yet; nothing has been seen
        // here, so all six are counted.
        waitUntil(() -> !notifications().isEmpty());
        Notification n = notifications().get(0);
        assertEquals("6 new modqueue items", shadowOf(n).getContentTitle().toString());
        // The notification's content intent has to open the modqueue list, which is checked
        // through the component class of its saved intent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ModqueueItemListActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void networkSettingsAndSignInGateTheRefresh() throws Exception {
        Intent intent = alarmIntent();
        // Not signed in.
        onWifi();
        // Without sign-in, the service stops without posting even on Wi-Fi.
        assertNothingPosted(intent);

        signIn();
        // Wi-Fi with its switch off.
        app().getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", 0).edit()
                .putBoolean("network_settings_activity_dowifi", false).commit();
        // Signed in and on Wi-Fi, but the Wi-Fi preference is off: the preference alone must stop
        // the refresh.
        assertNothingPosted(intent);

        // Robolectric's default network: mobile data, whose switch is off by default.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertNothingPosted(intent);
    }

    @Test
    public void itemsSeenInTheModqueueListGiveNoNotification() throws Exception {
        signIn();
        onWifi();
        // Loading the list in the activity marks its items as seen. Pausing and stopping come
        // before forgetSingletons, so whatever the activity writes in those callbacks is already
        // in the preferences.
        ActivityController<ModqueueItemListActivity> list = Robolectric.buildActivity(ModqueueItemListActivity.class).setup();
        waitUntil(() -> list.get().isModqueueLoaded());
        list.pause().stop();

        // A new process: the seen marks come back from the shared preferences.
        forgetSingletons();
        // The Wi-Fi network set earlier stays active and sign-in is stored, so the seen marks are
        // the only reason left for silence.
        assertNothingPosted(alarmIntent());
    }
}
