package yo.app.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import rs.lib.event.EventDispatcher;

import yo.host.model.provider.EditionHelper;

/**
 * The app's main screen; it holds MainFragment. Its pauses and resumes are told by onPauseEvent
 * and onResumeEvent. Each launch (not a re-creation) counts in the launch count.
 */
public class MainActivity extends AppCompatActivity {
	public EventDispatcher onPauseEvent = new EventDispatcher();
	public EventDispatcher onResumeEvent = new EventDispatcher();
	private boolean myIsPaused = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on a fresh launch. A re-created activity keeps its fragment, so neither the count
		// nor the fragment is added twice.
		if (savedInstanceState == null) {
			EditionHelper.setLaunchCount(EditionHelper.getLaunchCount() + 1);
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new MainFragment())
					.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		myIsPaused = false;
		onResumeEvent.dispatch(null);
	}

	@Override
	protected void onPause() {
		// The flag and the event come before super.onPause, while in onResume they follow super.
		myIsPaused = true;
		onPauseEvent.dispatch(null);
		super.onPause();
	}

	public boolean isPaused() {
		return myIsPaused;
	}
}
