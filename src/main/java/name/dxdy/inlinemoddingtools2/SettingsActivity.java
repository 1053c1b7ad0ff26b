/*
 * Settings screen that shows the saved login name, opens NetworkSettingsActivity and toggles
 * toolbox integration. When an account is authenticated, the login button revokes its tokens on a
 * background task and then opens LoginSuccessfulActivity; otherwise it opens that screen directly.
 * updateLoginState runs in onCreate and again on every onResume, so the label reflects a login
 * finished on another screen.
 */
package name.dxdy.inlinemoddingtools2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import name.dxdy.inlinemoddingtools2.utils.ToolboxSettings;

import net.dean.jraw.RedditClient;
import net.dean.jraw.http.oauth.Credentials;

public class SettingsActivity extends AppCompatActivity {

    private String userName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        updateLoginState();

        findViewById(R.id.networkDataSettings).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, NetworkSettingsActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        });

        Switch toolboxSwitch = (Switch)findViewById(R.id.settings_toolbox);
        toolboxSwitch.setChecked(ToolboxSettings.getInstance().isIntegrationEnabled(this));
        // A change commits the new flag to the shared preferences file and only then calls reset
        // on the ToolboxSettings singleton.
        toolboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                SharedPreferences settings = getSharedPreferences("name.dxdy.inlinemoddingtools2.sharedsettingsfile", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putBoolean(ToolboxSettings.toolboxIntegrationKey, isChecked);
                editor.commit();

                ToolboxSettings.getInstance().reset();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLoginState();
    }

    /**
     * Both branches show the last username when there is one; the not-logged-in text appears only
     * when the account is not authenticated and no name is stored.
     */
    private void updateLoginState()
    {
        TextView loginState = (TextView)findViewById(R.id.loginState);

        if (AuthManager.getInstance(this).isAuthenticated()) {
            loginState.setText("Saved as: " + AuthManager.peekInstance().getLastUsername());
        } else {
            String lastUsername = AuthManager.peekInstance().getLastUsername();
            if (lastUsername != null)
                loginState.setText("Saved as: " + lastUsername);
            else
                loginState.setText("You're not logged in.");
        }
    }

    public void loginButtonClicked(View v)
    {
        if (AuthManager.getInstance(this).isAuthenticated()) {
            // Both revoke calls hit the network, so they run in doInBackground; onPostExecute then
            // updates the UI on the main thread.
            AsyncTask<Void, Void, Boolean> logoutTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        RedditClient reddit = AuthManager.peekInstance().getClient();
                        Credentials credentials = new Credentials(null, null, null, "YOUR_REDDIT_CLIENT_ID", "", null, null);
                        // The refresh-token result is stored first, so both revoke calls always
                        // run. The task returns true only if both succeed, and any exception
                        // returns false.
                        boolean refreshRevoked = reddit.getOAuthHelper().revokeRefreshToken(credentials);
                        return reddit.getOAuthHelper().revokeAccessToken(credentials) && refreshRevoked;
                    } catch (Exception e) {
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean loggedOut) {
                    // On success the label is refreshed and the login screen opened. On failure
                    // the user is told to revoke access by hand, and no login screen is opened.
                    if (loggedOut) {
                        Toast toast = Toast.makeText(SettingsActivity.this, "Logged you out of the previous account..", Toast.LENGTH_LONG);
                        toast.show();

                        updateLoginState();
                        openLoginSuccess();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle("Attention");
                        builder.setMessage("Couldn't log you out of your previous account. Please do that manually on the app tab in your reddit preferences later.");

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }

            };
            logoutTask.execute();
        } else {
            openLoginSuccess();
        }
    }

    public void openLoginSuccess() {
        Intent i = new Intent(SettingsActivity.this, LoginSuccessfulActivity.class);
        startActivity(i);
    }
}
