/*
 * Robolectric tests of the modqueue item detail screen, run on the session that RedditTestBase
 * provides. open starts ModqueueItemDetailActivity with the same extras the list passes. It then
 * waits until either the thread context has finished loading or the item itself is drawn. text
 * flattens the visible views of a pane into lines, so the tests can assert on content and order.
 * The tests switch the active network between Wi-Fi and the initial one, revoke the access token
 * to make requests fail, and reopen items to check context loading, retry, a result arriving after
 * the screen is gone, thread reuse, the usernotes line and the permalink intent.
 */
package name.dxdy.inlinemoddingtools2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import name.dxdy.inlinemoddingtools2.cache.AuthRedditClient;
import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ItemDetailTest extends RedditTestBase {

    /** Starts the detail with the extras the modqueue list passes; thread: wait until the context is drawn. */
    static Activity open(String item, String submission, boolean thread, String... flags) throws Exception {
        Intent i = new Intent(app(), ModqueueItemDetailActivity.class).putExtra("item_id", item)
                .putExtra("submission_id", submission).putExtra("showButtons", true);
        // Each flag passed is added as a boolean extra set to true, for example "force_refetch" to
        // refetch a cached submission.
        for (String flag : flags) i.putExtra(flag, true);
        // setup() takes the activity through create, start and resume before waiting, so the panes
        // exist when the condition is first checked.
        Activity a = Robolectric.buildActivity(ModqueueItemDetailActivity.class, i).setup().get();
        // With thread, both fetch buttons must be GONE, which these tests take as the context
        // having loaded; without it, any visible text in the item's own pane is enough.
        waitUntil(() -> thread ? a.findViewById(R.id.fetchContextUp).getVisibility() == View.GONE
                && a.findViewById(R.id.fetchContextDown).getVisibility() == View.GONE
                : text(a, R.id.mqd_contentpane).length() > 0);
        return a;
    }

    /** The visible texts under the view with the given id, one per line. */
    static String text(Activity a, int id) {
        StringBuilder b = new StringBuilder();
        collect(a.findViewById(id), b);
        return b.toString();
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped together with its whole
     * subtree, so a hidden context pane yields an empty string.
     */
    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** The item's own view (the panes above and below hold the same view ids). */
    static View item(Activity a, int id) {
        return a.findViewById(R.id.mqd_contentpane).findViewById(id);
    }

    /**
     * The match is exact, so a bullet list must agree character for character, including the
     * newline between entries.
     */
    static void awaitNotes(Activity a, String expected) throws Exception {
        waitUntil(() -> expected.equals(((TextView) item(a, R.id.mqd_sp_usernotes)).getText().toString()));
    }

    static void revokeToken() {
        // Revoking the current client's access token makes the following requests fail until
        // signIn is called again, which the tests use to force a failed load or action.
        AuthRedditClient client = (AuthRedditClient) AuthManager.peekInstance().getClient();
        client.getOAuthHelper().revokeAccessToken(client.getCredentials());
    }

    /**
     * The thread under t3_8ts001, top to bottom: the submission title, then C2, C3 and C4, where
     * C4 is the body of comment t1_9c0004.
     */
    private static final String SUBMISSION = "Welcome to imt_testsub: read this first", C2 = "Thanks for the welcome! Where can I find the FAQ?",
            C3 = "It's in the sidebar, under Resources.", C4 = "Forget the FAQ, buy cheap pills at cheap-pills.example.com!!!";

    @Test
    public void onWifiOrForcedTheThreadContextSurroundsTheItem() throws Exception {
        signIn();
        // Waits until the comment is in the cache before the detail is opened on it.
        waitUntil(() -> RedditDataCache.getInstance().getContributionEntry("t1_9c0004").isPresent());
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The initial network is kept so it can be restored below; Wi-Fi replaces it so the
        // context loads without being forced.
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Activity comment = open("t1_9c0004", "t3_8ts001", true);
        String above = text(comment, R.id.mqd_contentpane_above);
        assertTrue(above, above.indexOf(SUBMISSION) >= 0 && above.indexOf(SUBMISSION) < above.indexOf(C2) && above.indexOf(C2) < above.indexOf(C3));
        // A leading newline lets the check below match a line that is exactly "reddit" even when
        // it is the pane's first line.
        String parent = "\n" + above.substring(0, above.indexOf(C2));
        assertFalse(parent, parent.contains("\nreddit\n") || parent.contains("Usernotes"));
        assertTrue(text(comment, R.id.mqd_contentpane).contains(C4));
        awaitNotes(comment, "\u2022 Posted spam links\n\u2022 Warned in modmail");

        // t1_9c0003 sits between C2 and C4, so context appears both above and below it.
        Activity middle = open("t1_9c0003", "t3_8ts001", true);
        assertTrue(text(middle, R.id.mqd_contentpane_above).contains(C2));
        assertTrue(text(middle, R.id.mqd_contentpane_below).contains(C4));

        shadowOf(cm).setActiveNetworkInfo(mobile); // on mobile data the cached submission is refetched only when forced
        assertTrue(RedditDataCache.getInstance().getContributionEntry("t3_8ts001").isPresent());
        Activity submission = open("t3_8ts001", "t3_8ts001", true, "force_refetch");
        String below = text(submission, R.id.mqd_contentpane_below);
        // Under a submission the lower pane holds the mod note, C2 and another reply, but C3 must
        // be absent; nothing is shown above a submission.
        assertTrue(below, below.contains("Mod note: please read the rules") && below.contains(C2)
                && below.contains("Welcome everyone, glad to be here.") && !below.contains(C3));
        assertEquals("", text(submission, R.id.mqd_contentpane_above));
        awaitNotes(submission, "No Usernotes.");
    }

    @Test
    public void loadContextRetriesAfterAFailedLoad() throws Exception {
        signIn();
        waitUntil(() -> RedditDataCache.getInstance().getContributionEntry("t1_9c0004").isPresent());
        Activity a = open("t1_9c0004", "t3_8ts001", false); // mobile data: only the cached item
        assertTrue(text(a, R.id.mqd_contentpane).contains(C4));
        assertEquals("", text(a, R.id.mqd_contentpane_above));

        // From here requests fail, so Load Context ends in the error text and both buttons switch
        // to Retry Context.
        revokeToken();
        click(a, "Load Context");
        waitUntil(() -> findByText(a.getWindow().getDecorView(), "Couldn't load the item.") != null);
        assertEquals("Retry Context", ((TextView) a.findViewById(R.id.fetchContextUp)).getText().toString());
        assertEquals("Retry Context", ((TextView) a.findViewById(R.id.fetchContextDown)).getText().toString());

        // After signing in again, a single click on the upper button retries, fills the pane above
        // with context up to C3 and hides the button.
        signIn();
        a.findViewById(R.id.fetchContextUp).performClick();
        waitUntil(() -> text(a, R.id.mqd_contentpane_above).contains(C3));
        assertEquals(View.GONE, a.findViewById(R.id.fetchContextUp).getVisibility());
    }

    @Test
    public void aFailedLoadAfterTheScreenIsGoneIsDropped() throws Exception {
        signIn();
        waitUntil(() -> RedditDataCache.getInstance().getContributionEntry("t1_9c0004").isPresent());
        Intent i = new Intent(app(), ModqueueItemDetailActivity.class).putExtra("item_id", "t1_9c0004")
                .putExtra("submission_id", "t3_8ts001").putExtra("showButtons", true);
        // The controller is kept so the activity can be destroyed while its fetch is still queued;
        // the fragment is looked up first so it can be inspected afterwards.
        ActivityController<ModqueueItemDetailActivity> controller = Robolectric.buildActivity(ModqueueItemDetailActivity.class, i).setup();
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.modqueueitem_detail_container);
        revokeToken();
        controller.get().findViewById(R.id.fetchContextUp).performClick();
        controller.pause().stop().destroy();
        CountDownLatch fetched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown); // runs after the fetch
        assertTrue(fetched.await(15, TimeUnit.SECONDS));
        // Idling the main looper delivers whatever the fetch posted back; the test fails if that
        // delivery throws, and the destroyed fragment must still have no view.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.getView());
    }

    @Test
    public void aThreadIsReusedForAMinute() throws Exception {
        signIn();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Both threads are fetched on Wi-Fi; with the token revoked, reopening t3_8ts001 can only
        // show C2 if its earlier thread is reused, and "This list is garbage" must not appear in
        // it.
        open("t3_8ts001", "t3_8ts001", true);
        open("t3_8os002", "t3_8os002", true);
        revokeToken();
        String below = text(open("t3_8ts001", "t3_8ts001", true), R.id.mqd_contentpane_below);
        assertTrue(below, below.contains(C2) && !below.contains("This list is garbage"));
    }

    @Test
    public void usernotesLineWithoutWikiPageOrToolbox() throws Exception {
        signIn();
        awaitNotes(open("t3_8os001", "t3_8os001", false), "No Usernotes Wiki Page present.");
        // commit() writes the preference before the next open reads it, turning toolbox
        // integration off.
        app().getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", 0).edit().putBoolean("toolboxIntegration", false).commit();
        awaitNotes(open("t3_8ts002", "t3_8ts002", false), "Toolbox integration disabled.");
    }

    @Test
    public void viewOnRedditOpensThePermalinkWhenABrowserIsInstalled() throws Exception {
        signIn();
        Activity a = open("t1_9c0004", "t3_8ts001", false);
        item(a, R.id.doViewOnReddit).performClick();
        // With no browser installed, the click starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());

        installBrowser();
        item(a, R.id.doViewOnReddit).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The permalink is built from the subreddit, the submission id and the comment id without
        // their t3_ and t1_ prefixes, with "_" in the title slot.
        assertEquals("https://reddit.com/r/imt_testsub/comments/8ts001/_/9c0004/", intent.getDataString());
    }
}
