/*
 * Splash screen that hands off to the main activity. If the data source is not yet initialized, it
 * puts the embedded updates fragment in splash mode, keeps the orientation fixed, and waits for
 * the fragment's onUpdateDone callback. Otherwise it moves on at once.
 */
package net.galrolin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.galrolin.data.ConesDataSource;

public class SplashActivity extends AppCompatActivity 
	implements UpdatesFragment.Listener{

	private UpdatesFragment mUpdatesFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		mUpdatesFragment = (UpdatesFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_updates);
		
		if(!ConesDataSource.Instance.isInitialized()) {
			//keep orientation constant
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			mUpdatesFragment.setMode(UpdatesFragment.Mode.SPLASH);
			mUpdatesFragment.setListener(this);
		}
		else {
			onUpdateDone();
		}
	}
	
	@Override
	public void onUpdateDone() {
		// Clears the listener so the fragment holds no callback into this activity once it
		// finishes.
		mUpdatesFragment.setListener(null);
		startActivity(new Intent(this, MainFrameActivity.class));
		finish();
	}
}
