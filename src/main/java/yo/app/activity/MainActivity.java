package yo.app.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's main screen; it comes with the main-screen issue and is empty until then.
 */
public class MainActivity extends AppCompatActivity {
}
