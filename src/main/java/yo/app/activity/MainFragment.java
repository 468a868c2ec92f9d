package yo.app.activity;

import androidx.fragment.app.Fragment;

/**
 * The main screen's content.
 */
public class MainFragment extends Fragment {
	/**
	 * Verbose logging of the main screen; Host turns it on in verbose builds.
	 */
	public static boolean debugLogging = false;
}
