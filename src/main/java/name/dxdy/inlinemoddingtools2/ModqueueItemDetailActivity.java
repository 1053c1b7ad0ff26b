package name.dxdy.inlinemoddingtools2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * An activity representing a single ModqueueItem detail screen.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link ModqueueItemDetailFragment}.
 */
public class ModqueueItemDetailActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modqueueitem_detail);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
		setSupportActionBar(toolbar);
		
		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Only add the fragment on first creation; on re-creation
		// the saved fragment state is restored.
		if (savedInstanceState == null) {
			final Bundle arguments = new Bundle();
			// Extras are copied unchanged; a missing one becomes a null argument.
			arguments.putString("item_id", getIntent().getStringExtra("item_id"));
			arguments.putString("submission_id", getIntent().getStringExtra("submission_id"));

			// Copied only when present, so the fragment can tell an absent flag from false.
			if(getIntent().hasExtra("force_refetch"))
				arguments.putBoolean("force_refetch", getIntent().getBooleanExtra("force_refetch", false));

			// If showButtons is absent, suppressHome is used instead, and false if both are
			// missing.
			arguments.putBoolean("showButtons", getIntent().getBooleanExtra("showButtons", getIntent().getBooleanExtra("suppressHome", false)));
			
			final ModqueueItemDetailFragment fragment = new ModqueueItemDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.modqueueitem_detail_container, fragment)
					.commit();
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean intercepted = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            if(getIntent().getBooleanExtra("suppressHome", false))
                finish();
            else NavUtils.navigateUpTo(this, new Intent(this, ModqueueItemListActivity.class));
            // Home is consumed here in both branches, so the superclass never handles it.
            intercepted = true;
        }

        if(!intercepted) intercepted = super.onOptionsItemSelected(item);

        return intercepted;
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Adds nothing; the saved fragment state covers re-creation as handled in onCreate.
		super.onSaveInstanceState(outState);
	}
}
