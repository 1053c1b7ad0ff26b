/*
 * Robolectric tests of MainScreen. On start it shows the data-usage hint and schedules a repeating
 * refresh. Its View Modqueue and News buttons react to the network, the sign-in state and whether
 * a browser is installed.
 */
package name.dxdy.inlinemoddingtools2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import name.dxdy.inlinemoddingtools2.services.ImtDataRefreshService;

import net.dean.jraw.http.oauth.Credentials;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends RedditTestBase {

    private MainScreen start() {
        return Robolectric.buildActivity(MainScreen.class).setup().get();
    }

    @Test
    public void startShowsHintAndSchedulesRefreshAlarm() {
        MainScreen screen = start();
        assertTrue(((TextView) screen.findViewById(R.id.data_usage_infotext)).getText().toString().contains("modqueue"));

        // The next scheduled alarm repeats every 120000 ms, two minutes. Its PendingIntent must
        // start ImtDataRefreshService as a service.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(120000, alarm.getIntervalMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(ImtDataRefreshService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void viewModqueueAnswersEachSignInState() throws Exception {
        MainScreen screen = start();
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();

        // With no active network, the click shows the offline message instead of opening the list.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(screen, "View Modqueue");
        assertNotNull(findByText(screen.getWindow().getDecorView(), "You're not connected to the internet."));

        // Back online but before signIn, the screen answers with a toast saying authentication is
        // still in progress.
        shadowOf(cm).setActiveNetworkInfo(network);
        click(screen, "View Modqueue");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Currently authenticating you."));

        // Once signed in, the same click starts ModqueueItemListActivity.
        signIn();
        click(screen, "View Modqueue");
        assertEquals(ModqueueItemListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Signed out: the sign-in is no longer pending, so the account dialog shows.
        Credentials credentials = Credentials.installedApp("YOUR_REDDIT_CLIENT_ID", "https://reddit.com/thisURLIsntActuallyCalled");
        AuthManager.peekInstance().getClient().getOAuthHelper().revokeAccessToken(credentials);
        click(screen, "View Modqueue");
        // The account dialog's message must equal the text_firstsetanaccount string exactly.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.text_firstsetanaccount), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void newsOpensTheBrowserOnlyWhenOneIsInstalled() throws Exception {
        MainScreen screen = start();
        click(screen, "News");
        // No browser installed: the News click starts nothing. After installBrowser it opens the
        // MobileMod subreddit with ACTION_VIEW.
        assertNull(shadowOf(screen).getNextStartedActivity());

        installBrowser();
        click(screen, "News");
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://m.reddit.com/r/MobileMod", intent.getDataString());
    }
}
