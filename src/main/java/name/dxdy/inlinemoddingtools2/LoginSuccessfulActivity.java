/*
 * Runs the browser side of an OAuth2 login. It stores app credentials in AuthManager, loads the
 * authorization page in a WebView, and checks each page load for the redirect. When the redirect
 * URL carries a code, the WebView cookies are cleared and the code is exchanged for a token on a
 * background thread; the activity then closes, first showing an error dialog if the exchange
 * failed. An error redirect, or any URL outside reddit.com, closes the activity with a toast
 * instead.
 */
package name.dxdy.inlinemoddingtools2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URL;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.NetworkException;
import net.dean.jraw.http.oauth.Credentials;
import net.dean.jraw.http.oauth.OAuthException;

	public class LoginSuccessfulActivity extends AppCompatActivity {
		/**
		 * Guards exchangeCodeForToken so the code is redeemed once even if onPageStarted sees the
		 * redirect URL again; it is never reset, so each activity instance exchanges at most one
		 * code.
		 */
		private boolean authInProgress = false;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_login_successful);
			
			// The OAuth2 scopes requested from the user
			final String[] scopes = { "identity" , "modlog" , "modflair" , "flair" , "submit" , "modposts", "mysubreddits", "read", "privatemessages", "modcontributors","flair","modflair", "wikiread", "wikiedit" };
			// Stored in AuthManager so exchangeCodeForToken can retrieve credentials with
			// takeCredentials when the redirect arrives.
			final Credentials credentials = Credentials.installedApp("YOUR_REDDIT_CLIENT_ID", "https://reddit.com/thisURLIsntActuallyCalled");
			AuthManager.getInstance(LoginSuccessfulActivity.this).setCredentials(credentials);
			
			final URL authUrl = AuthManager.getInstance(LoginSuccessfulActivity.this).getClient().getOAuthHelper().getAuthorizationUrl(credentials, true, true, scopes);
			
			WebView authWebView = (WebView) findViewById(R.id.authorizeWebView);
			authWebView.getSettings().setSavePassword(false);
			authWebView.loadUrl(authUrl.toExternalForm());

			authWebView.setWebViewClient(new WebViewClient() {
				// Runs as each page starts loading. A URL with "code=" is tested first, so a URL
				// containing both "code=" and "error" counts as success; the off-site check only
				// applies to URLs matching neither.
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// If "code" is in the URL, we were redirected and have OAuth2 information
					if (url.contains("code=")) {
						view.setEnabled(false); // lockdown webview, we are done.
						view.setVisibility(View.INVISIBLE);
						
						exchangeCodeForToken(url);
						view.setEnabled(false); // lockdown webview, we are done.
						view.setVisibility(View.GONE);
					} else if (url.contains("error")) { // If "error" is in the URL, the user didn't accept the app's permissions
						Toast.makeText(LoginSuccessfulActivity.this, "You need to press Allow in order for the app to work. Please try again.", Toast.LENGTH_LONG).show();
						finish();
					} else if (!url.contains("reddit.com")) { // Making sure the user does not leave reddit.com
						Toast.makeText(LoginSuccessfulActivity.this, "There was an error. You can't leave reddit.", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
		}
		
		private void exchangeCodeForToken(final String url) {
			if (authInProgress) return;
			authInProgress = true;
			
			// removeAllCookies and flush need API 22 or later; older versions clear cookies
			// through CookieSyncManager instead. Either way the WebView's stored login session is
			// removed.
			if(Build.VERSION.SDK_INT >= 22) {
				CookieManager.getInstance().removeAllCookies(null);
				CookieManager.getInstance().flush();
			} else {
				CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(this);
				cookieSyncMngr.startSync();
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				cookieSyncMngr.stopSync();
				cookieSyncMngr.sync();
			}
			final Credentials tokenCredentials = AuthManager.getInstance(this).takeCredentials();

			final LoginSuccessfulActivity activity = this;
			
			// Authorize with Reddit using the redirect URL we were given, on another thread.
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					// Success and failure both return a String, so a username is marked with the
					// "_Username_" prefix that showResult tests for.
					final String result;
					try {
						final RedditClient reddit = AuthManager.peekInstance().getClient();
						reddit.authenticate(reddit.getOAuthHelper().onUserChallenge(url, tokenCredentials)); // Exchange the code for a token, set authorization headers

						result = "_Username_" + reddit.getAuthenticatedUser();
					} catch (OAuthException e) {
						// Failures return readable error text rather than throwing, so
						// onPostExecute always receives a result to show.
						return (e.getReason() + "\n" + e.getExplanation());
					} catch (NetworkException e) {
						// The token exchange worked, but the account lookup failed.
						return e.getMessage();
					}
					return result;
				}
				
				// onPostExecute runs on the UI thread, which is why the dialog can be built here.
				protected void onPostExecute(String result) { showResult(result); }
				
				protected void showResult(String username) {
					// A null result (for example a NetworkException with no message) also takes
					// the error branch and is shown as "null".
					if(username == null || !username.startsWith("_Username_")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("We received the following error: " + username);
                        builder.setTitle("Error");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pressing Ok closes the activity, so both success and failure end
                                // on the same screen.
                                activity.finish();
                            }
                        });
                        builder.create().show();
                    } else {
						activity.finish();
					}
				}
			}.execute();
		}
	}
