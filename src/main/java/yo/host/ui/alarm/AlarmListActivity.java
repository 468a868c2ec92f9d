package yo.host.ui.alarm;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import rs.lib.locale.RsLocale;

/**
 * The alarm clock, which a clock in the landscape opens: the alarms of the alarm-clock library
 * the app embeds. Its stand-in keeps none, so the list is empty.
 */
public class AlarmListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title and the text are both translated.
        setTitle(RsLocale.translate("Alarm Clock"));
        // A single text view is the whole content, and no list is built.
        TextView empty = new TextView(this);
        empty.setText(RsLocale.translate("No alarms"));
        setContentView(empty);
    }
}
