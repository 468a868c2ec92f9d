package yo.host.ui.options;

import android.app.Activity;

/**
 * The notification's settings, opened from the notification's configure button; the screen
 * comes with the settings screens and is empty until then.
 */
public class NotificationSettingsActivity extends Activity {
}
