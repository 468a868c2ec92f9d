package yo.host.ui.options;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import yo.app.R;

/**
 * A settings screen with an up arrow in its action bar that goes back. Its theme is the app's
 * with the theme that preference lists need.
 */
public class BaseSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, which builds the window using it.
        setTheme(R.style.SettingsTheme);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // This is null when the theme has no action bar, and then no up arrow is shown.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like back and returns to the previous screen, not to a parent activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
