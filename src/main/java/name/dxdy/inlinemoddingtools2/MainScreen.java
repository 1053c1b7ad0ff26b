/*
 * Hosts the home screen buttons and, on each resume, reschedules a repeating alarm that starts
 * ImtDataRefreshService with a refresh-everything action. The view button opens the mod queue list
 * only when AuthManager reports the user authenticated. Otherwise it shows a no-network snackbar,
 * a retry toast that sometimes triggers background reauthentication, or a prompt to set up an
 * account. The other buttons open settings, the comment template manager, or a news page in
 * whichever app handles the link.
 */
package name.dxdy.inlinemoddingtools2;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import name.dxdy.inlinemoddingtools2.utils.TextUtils;
import name.dxdy.inlinemoddingtools2.services.ImtDataRefreshService;

public class MainScreen extends AppCompatActivity {
    /**
     * Counts view-button clicks made while authentication is pending; it is reset only after it
     * triggers a reauthentication.
     */
    int clickCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_screen);
				
		TextView helpTextData = (TextView) findViewById(R.id.data_usage_infotext);
		helpTextData.setText(Html.fromHtml(getString(R.string.data_usage_hint)));
		
		AuthManager.getInstance(this);
	}
    
    @Override
    public void onResume() {
    	super.onResume();
		// Scheduling a network refresh alarm.
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), ImtDataRefreshService.class);
		intent.setAction("name.dxdy.inlinemoddingtools2.services.action.REFRESH_EVERYTHING");
		// Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
		// intent, and cancel clears any alarm still set with it. Repeated resumes therefore keep a
		// single schedule instead of stacking alarms.
		PendingIntent pending = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pending);
		
		// The first refresh comes 120,000 ms (2 minutes) from now, then roughly every 120,000 ms.
		// RTC alarms do not wake the device, and inexact repeating lets the system batch them.
		am.setInexactRepeating(AlarmManager.RTC , System.currentTimeMillis() + (1000 * 60 * 2), (1000 * 60 * 2), pending);   // Set to refresh every 2 minutes
    }
	
	public void viewButtonClicked(View view) {
		if(!AuthManager.getInstance(this).isAuthenticated()) {
			if(!TextUtils.isNetworkConnected(this)) {
                Snackbar.make(findViewById(android.R.id.content), "You're not connected to the internet.", Snackbar.LENGTH_LONG).show();
			} else {
				if(AuthManager.peekInstance().needsAuthentication()) {
                    // The post-increment compares the old value. Clicks that see 0, 1, 2 or 3
                    // skip; the fifth click sees 4, starts a reauthentication and resets the
                    // count. The toast appears on every click either way.
                    if(clickCount++ > 3) {
                        // reauthenticate goes to the network, so it runs off the UI thread.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                AuthManager.peekInstance().reauthenticate(MainScreen.this);
                                return null;
                            }
                        }.execute();
                        clickCount = 0;
                    }
					Toast.makeText(this, "Currently authenticating you. Please try again in a second. Or, if you haven't yet, go to the settings and log in.", Toast.LENGTH_LONG).show();
				} else {
					// No authentication is pending, so the user is asked to set up an account. The
					// Ok listener is empty, so the button only dismisses the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.text_firstsetanaccount));
					builder.setTitle("Attention Please");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				}
			}
		} else {
			startActivity(new Intent(this, ModqueueItemListActivity.class));
		}
	}

	public void settingsButtonClicked(View view) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void newsButtonClicked(View view) {
		final Uri newsUri = Uri.parse("https://m.reddit.com/r/MobileMod");

		final Intent viewIntent = new Intent(Intent.ACTION_VIEW, newsUri);

		// resolveActivity returns null when no installed app can view the URI. Skipping
		// startActivity then avoids an ActivityNotFoundException, and the click does nothing.
		if (viewIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(viewIntent);
		}
	}

	public void editCommentTemplatesClicked(View view) {
		startActivity(new Intent(this, TemplateManager.class));
	}
}
