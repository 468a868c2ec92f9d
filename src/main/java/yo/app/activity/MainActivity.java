package yo.app.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's main screen; it holds MainFragment.
 */
public class MainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new MainFragment())
					.commit();
		}
	}
}
