/*
 * Tests the OAuth sign-in paths through SettingsActivity and LoginSuccessfulActivity. They cover a
 * full login through the authorize page, its restore on the next start, logging in again while
 * signed in, a failed token revocation, and a denied or failed code exchange. The WebView doesn't
 * load pages here. Instead, the test reads the authorize URL the screen asked for, fetches that
 * page's Allow link with allowLink, and hands it back as a page start through the screen's
 * WebViewClient, where the app looks for the redirect. restart drops only the AuthManager
 * singleton to model a new process.
 */
package name.dxdy.inlinemoddingtools2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;

import name.dxdy.inlinemoddingtools2.cache.AuthRedditClient;

import net.dean.jraw.auth.AuthenticationManager;
import net.dean.jraw.http.oauth.OAuthException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends RedditTestBase {

    private static String label(SettingsActivity s) {
        return ((TextView) s.findViewById(R.id.loginState)).getText().toString();
    }

    /** Clicks "Log in" and opens the login screen it starts. */
    private static LoginSuccessfulActivity openLogin(SettingsActivity settings) {
        // The intent was started by the preceding Log in click; getNextStartedActivity consumes
        // it, so it can be read only once.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginSuccessfulActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginSuccessfulActivity.class, intent).setup().get();
    }

    /** Lets the WebView "load" url: the page start the app watches for the redirect. */
    private static void redirect(LoginSuccessfulActivity login, String url) {
        WebView web = (WebView) login.findViewById(R.id.authorizeWebView);
        // onPageStarted is called directly with a null favicon; this is the point where the app
        // inspects the URL for a code or an error.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    private static String authorizePage(LoginSuccessfulActivity login) {
        String url = shadowOf((WebView) login.findViewById(R.id.authorizeWebView)).getLastLoadedUrl();
        // The URL must point at the authorize endpoint under the base URL that RedditTestBase
        // stored in the reddit.url property.
        assertTrue(url, url.startsWith(System.getProperty("reddit.url") + "/api/v1/authorize"));
        return url;
    }

    /**
     * Unlike forgetSingletons, only AuthManager is dropped, so the cache and toolbox settings
     * instances stay.
     */
    private static AuthManager restart() throws Exception {
        Field f = AuthManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return AuthManager.getInstance(app());
    }

    @Test
    public void logInThroughTheAuthorizePageAndRestoreAtNextStart() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        assertEquals("You're not logged in.", label(settings));

        click(settings, "Log in");
        LoginSuccessfulActivity login = openLogin(settings);
        redirect(login, allowLink(authorizePage(login)));
        // The code exchange finishes in the background; the screen finishes once it has succeeded.
        waitUntil(login::isFinishing);
        assertTrue(AuthManager.peekInstance().isAuthenticated());
        assertEquals("modbot_dx", AuthManager.peekInstance().getClient().getAuthenticatedUser());

        // The label shows the signed-in user only after the screen resumes again.
        controller.pause().resume();
        assertEquals("Saved as: modbot_dx", label(settings));

        // Next start: a fresh AuthManager signs in again with the stored refresh token.
        AuthManager restored = restart();
        // Restoring from the refresh token completes later, so the test polls.
        waitUntil(restored::isAuthenticated);
        assertEquals("modbot_dx", restored.getClient().getAuthenticatedUser());
    }

    @Test
    public void logInWhileSignedInRevokesTheTokensFirst() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Saved as: modbot_dx", label(settings));

        click(settings, "Log in");
        // While signed in, Log in first revokes the tokens and reports it in this toast; only
        // afterwards is the login screen started.
        waitUntil(() -> "Logged you out of the previous account..".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AuthManager.peekInstance().isAuthenticated());
        openLogin(settings);
        // The stored refresh token no longer works at reddit.
        try {
            // Refreshing with the stored credentials must throw OAuthException. This shows the
            // server revoked the refresh token, not just the app forgetting it.
            AuthenticationManager.get().refreshAccessToken(((AuthRedditClient) AuthManager.peekInstance().getClient()).getCredentials());
            fail("refresh token still valid");
        } catch (OAuthException expected) {
        }
    }

    @Test
    public void aFailedRevocationIsReported() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        standin.stop(); // offline
        // With the server stopped, revocation fails: an error dialog appears and the login screen
        // is never started.
        click(settings, "Log in");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Couldn't log you out"));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void denyAndFailedExchangeEndTheLoginScreen() throws Exception {
        // Built with no intent; the screen loads the authorize page by itself.
        LoginSuccessfulActivity login = Robolectric.buildActivity(LoginSuccessfulActivity.class).setup().get();
        String allow = allowLink(authorizePage(login));
        // The Allow link becomes a denial by replacing its code parameter with
        // error=access_denied; the screen toasts and finishes at once.
        redirect(login, allow.replaceFirst("code=[^&]*", "error=access_denied"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You need to press Allow"));
        assertTrue(login.isFinishing());

        // A link from an earlier authorize page: the exchange fails and an error dialog says why.
        login = Robolectric.buildActivity(LoginSuccessfulActivity.class).setup().get();
        redirect(login, allow);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("We received the following error: "));
        // The failed exchange keeps the screen open until the dialog is acknowledged; the positive
        // button then finishes it and leaves nobody signed in.
        assertFalse(login.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        assertFalse(AuthManager.peekInstance().isAuthenticated());
    }
}
