package name.dxdy.inlinemoddingtools2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.dxdy.inlinemoddingtools2.cache.AuthRedditClient;
import name.dxdy.inlinemoddingtools2.cache.RedditDataCache;
import name.dxdy.inlinemoddingtools2.utils.ToolboxSettings;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.oauth.Credentials;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RedditStandin;

/**
 * Starts the reddit stand-in for each test, points the JRAW stand-in at it and forgets the app's
 * singletons, so that every test starts like a fresh app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RedditTestBase {
    protected RedditStandin standin;

    @Before
    public void startStandin() throws Exception {
        standin = RedditStandin.start(0, Paths.get("stubs/reddit-standin/seed.json"));
        System.setProperty("reddit.url", standin.url());
        forgetSingletons();
    }

    /** As in a new process: the app's singletons are gone, the shared preferences stay. */
    protected static void forgetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{AuthManager.class, RedditDataCache.class, ToolboxSettings.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void stopStandin() {
        standin.stop();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The first view under root that shows the given text, or null. */
    protected static View findByText(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void click(Activity activity, String text) {
        View view = findByText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app that views https links, as a browser does. */
    protected static void installBrowser() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** The Allow link of the stand-in's authorize page. */
    protected static String allowLink(String authorizeUrl) throws Exception {
        try (InputStream in = new URL(authorizeUrl).openStream()) {
            Matcher m = Pattern.compile("href=\"([^\"]*code=[^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m.group(1).replace("&amp;", "&");
        }
    }

    /** Signs the moderator in the way the login screen does, without the screen. */
    protected void signIn() throws Exception {
        final AuthManager auth = AuthManager.getInstance(app());
        RedditClient client = auth.getClient();
        Credentials credentials = ((AuthRedditClient) client).getCredentials();
        String url = client.getOAuthHelper().getAuthorizationUrl(credentials, true, true, "identity").toExternalForm();
        client.authenticate(client.getOAuthHelper().onUserChallenge(allowLink(url), credentials));
        waitUntil(auth::isAuthenticated);
    }
}
