package yo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Where the notifications and widgets send the user: it hands its intent, with the action
 * ("open", yo.app.activity.ACTION_NEW_LANDSCAPES) and the extras (locationId, date, time,
 * appWidgetId), on to MainActivity and closes.
 */
public class MainProxyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A copy of the intent keeps the action and the extras.
		Intent intent = new Intent(getIntent());
		intent.setClass(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which gets the intent through
		// onNewIntent, instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
