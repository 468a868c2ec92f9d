/*
 * Shows a list dialog of translated menu names and sends the tapped position to openItem, which
 * maps it by position: the first entries start the activities in SCREENS, the next opens help, and
 * any later one opens the landscape organizer. ITEMS and SCREENS must therefore stay in the same
 * order.
 */
package yo.app.activity;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.host.ui.help.HelpController;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.host.ui.options.SoundSettingsActivity;
import yo.host.ui.options.UnitsSettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.options.WidgetSettingsActivity;

/**
 * The side menu of the main screen, which its menu button opens: the settings screens, help and
 * the landscape organizer; an item opens its screen.
 */
public class SideController {
	/**
	 * The first SCREENS.length names pair with SCREENS by index, followed by Help and then
	 * Landscapes.
	 */
	private static final String[] ITEMS = {"Units", "Weather", "Widgets", "Sounds", "Notifications", "Help", "Landscapes"};
	private static final Class<?>[] SCREENS = {UnitsSettingsActivity.class, WeatherSettingsActivity.class, WidgetSettingsActivity.class, SoundSettingsActivity.class, NotificationSettingsActivity.class};

	private final MainFragment myFragment;

	private final DialogInterface.OnClickListener onItemClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			openItem(which);
		}
	};

	public SideController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void open() {
		String[] names = new String[ITEMS.length];
		for (int i = 0; i < ITEMS.length; i++) {
			// Names are built in ITEMS order, so a row's position in the dialog equals the index
			// openItem receives.
			names[i] = RsLocale.translate(ITEMS[i]);
		}
		new AlertDialog.Builder(myFragment.getActivity()).setItems(names, onItemClick).show();
	}

	private void openItem(int index) {
		if (index < SCREENS.length) {
			myFragment.startActivity(new Intent(myFragment.getActivity(), SCREENS[index]));
		} else if (index == SCREENS.length) {
			final HelpController help = new HelpController(myFragment);
			// The listener ignores the event's type, so the help controller is released on the
			// first event it dispatches.
			help.eventDispatcher.add(new EventListener() {
				@Override
				public void onEvent(Event event) {
					help.release();
				}
			});
			help.open();
		} else {
			myFragment.openLandscapeOrganizer(null);
		}
	}
}
