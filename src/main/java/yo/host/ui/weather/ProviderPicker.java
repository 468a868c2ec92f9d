package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import rs.lib.event.EventDispatcher;
import rs.lib.locale.RsLocale;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

/**
 * Asks in a dialog which weather provider a location takes for one kind of weather request.
 * The list starts with a "Default" row (selected id null) unless the picker is for the location
 * only, where a check box instead tells whether the choice is the location's own or everyone's.
 * Picking a row closes the dialog and dispatches updateSignal; cancelling dispatches nothing.
 */
public abstract class ProviderPicker {
	protected Activity activity;
	protected boolean isGeoLocation;
	protected LocationInfo locationInfo;
	protected String defaultProviderId;
	protected String[] providerIds;
	protected CharSequence[] labels;
	protected AlertDialog dialog;
	private String requestType;
	private boolean forLocationOnly;
	private boolean currentLocationChecked;
	private String selectedProviderId;
	private CheckBox locationCheckBox;

	public EventDispatcher updateSignal = new EventDispatcher();

	/**
	 * The selection starts as the location's own provider for the request type, null when it has
	 * none.
	 */
	public ProviderPicker(Activity activity, boolean isGeoLocation, LocationInfo info, String defaultProviderId, String requestType) {
		this.activity = activity;
		this.isGeoLocation = isGeoLocation;
		this.locationInfo = info;
		this.defaultProviderId = defaultProviderId;
		this.requestType = requestType;
		// The selection is read from the location only here, once.
		selectedProviderId = info != null ? info.getProviderId(requestType) : null;
	}

	protected abstract String getTitle();

	/**
	 * The ids the list offers, in order.
	 */
	protected abstract String[] getProviderIds();

	/**
	 * Called once the dialog shows.
	 */
	protected void onDialogShown() {
	}

	public LocationInfo getLocation() {
		return locationInfo;
	}

	public void setForLocationOnly(boolean value) {
		forLocationOnly = value;
	}

	public void setCurrentLocationChecked(boolean value) {
		currentLocationChecked = value;
	}

	public boolean isCurrentLocationChecked() {
		return currentLocationChecked;
	}

	public void setSelectedProviderId(String id) {
		selectedProviderId = id;
	}

	/**
	 * Null for the default provider.
	 */
	public String getSelectedProviderId() {
		return selectedProviderId;
	}

	/**
	 * Shows the list with the row of providerId checked: "" checks the "Default" row, null or an
	 * id not listed checks none.
	 */
	public void showDialog(String providerId) {
		// The ids are rebuilt on every showing, so a change to developer mode or to the location
		// shows up next time.
		String[] ids = getProviderIds();
		if (forLocationOnly) {
			providerIds = ids;
		} else {
			// The "" entry at index 0 is the Default row. onProviderPicked turns it back into
			// null.
			providerIds = new String[ids.length + 1];
			providerIds[0] = "";
			System.arraycopy(ids, 0, providerIds, 1, ids.length);
		}
		labels = new CharSequence[providerIds.length];
		int checked = -1;
		for (int i = 0; i < providerIds.length; i++) {
			labels[i] = formatProviderName(providerIds[i]);
			// Every listed id must be non-null. A null providerId matches no row, so none is
			// checked.
			if (providerIds[i].equals(providerId)) checked = i;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(getTitle());
		// which is the row's index in providerIds and in labels.
		builder.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				onProviderPicked(which);
			}
		});
		if (forLocationOnly) {
			locationCheckBox = new CheckBox(activity);
			// In this mode locationInfo must not be null, because formatLocationName reads its
			// name.
			locationCheckBox.setText(RsLocale.translate("Only for") + " " + formatLocationName());
			locationCheckBox.setChecked(currentLocationChecked);
			builder.setView(locationCheckBox);
		}
		// With no listener, Cancel only closes the dialog. Nothing is dispatched and the selection
		// stays as it was.
		builder.setNegativeButton(RsLocale.translate("Cancel"), null);
		dialog = builder.create();
		dialog.show();
		// Called after show, so updateLabel from the loads finds the dialog's list.
		onDialogShown();
	}

	private void onProviderPicked(int index) {
		String id = providerIds[index];
		// The Default row is stored as null.
		selectedProviderId = "".equals(id) ? null : id;
		if (locationCheckBox != null) {
			// The check box is read only when a row is picked, so unchecking and then cancelling
			// keeps the old value. It must be read before dismissDialog drops the check box.
			currentLocationChecked = locationCheckBox.isChecked();
		}
		dismissDialog();
		// The dialog is already closed and the selection stored when listeners hear of the change.
		updateSignal.dispatch(null);
	}

	protected void dismissDialog() {
		if (dialog == null) return;
		dialog.dismiss();
		// Cleared so that later calls, and late updateLabel calls, leave the closed dialog alone.
		dialog = null;
		locationCheckBox = null;
	}

	/**
	 * The row's text for an id; "" is the default row, "Default (provider name)".
	 */
	protected String formatProviderName(String id) {
		if (!"".equals(id)) return WeatherManager.getProviderName(id);
		String name = RsLocale.translate("Default");
		// With no default provider, the row is just "Default".
		if (defaultProviderId == null) return name;
		return name + " (" + WeatherManager.getProviderName(defaultProviderId) + ")";
	}

	/**
	 * Puts a changed row text on the shown list.
	 */
	protected void updateLabel(int index, CharSequence label) {
		// Once the dialog is closed, only the array changes.
		labels[index] = label;
		if (dialog != null) {
			((BaseAdapter) dialog.getListView().getAdapter()).notifyDataSetChanged();
		}
	}

	private String formatLocationName() {
		String name = locationInfo.getName();
		// A geo location reads as "Home (name)".
		return isGeoLocation ? RsLocale.translate("Home") + " (" + name + ")" : name;
	}
}
