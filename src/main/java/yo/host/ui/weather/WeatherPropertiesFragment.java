/*
 * Shows a settings list for one location's weather: the current-weather provider, the weather
 * station, and the forecast provider, and writes the user's choices back. initViews reads the
 * fragment arguments, looks the location up in the shared LocationInfoCollection, builds the
 * ListItem rows and wires two provider pickers whose update signals push each new choice into its
 * row. A current-provider choice is also written into the LocationInfo. Tapping the station row
 * starts StationListActivity for a result; the picked station returns through onActivityResult and
 * is applied, after a warning dialog when the station is of type "pws". close() packs the final
 * choices into a result Intent and finishes the host activity.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.ui.ListItem;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.host.ui.location.properties.PropertyListAdapter;
import yo.host.ui.location.properties.StationListActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;

public class WeatherPropertiesFragment extends Fragment {
	private LocationInfo locationInfo;
	private CurrentProviderPicker currentPicker;
	/**
	 * Caller-supplied provider id; a row whose value is empty is labelled "Default: " plus this
	 * provider's name.
	 */
	private String defaultCurrentProviderId;
	private ForecastProviderPicker forecastPicker;
	private String defaultForecastProviderId;
	/**
	 * Forwarded to the current-provider picker and to the station list activity; this class reads
	 * it nowhere else.
	 */
	private boolean isNight;
	private ListView listView;
	/**
	 * Key into LocationInfoCollection; when null the station row is left out of the list and
	 * openStationList throws.
	 */
	private String locationId;
	private boolean isGeoLocation;
	/**
	 * Set only when isGeoLocation is true; initial provider ids are read from it, and saveToIntent
	 * writes the final ones into it.
	 */
	private GeoLocationInfo geoLocationInfo;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Passing false leaves attaching the returned root to container to the fragment manager.
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.weather_properties_layout, container, false);
		initViews(root);

		return root;
	}


	private void initViews(ViewGroup root) {
		FragmentActivity activity = getActivity();
		Bundle bundle = getArguments();
		// getArguments() must be non-null and use these exact keys, or the reads below fail or
		// yield defaults.
		locationId = bundle.getString("extra_location_id");
		isGeoLocation = bundle.getBoolean("isGeoLocation");
		if(isGeoLocation) {
			geoLocationInfo = (GeoLocationInfo)bundle.getSerializable("geoLocationInfo");
		}
		defaultCurrentProviderId = bundle.getString("defaultCurrentProviderId");
		defaultForecastProviderId = bundle.getString("defaultForecastProviderId");
		isNight = bundle.getBoolean("isNight");

		LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
		// The location must exist in the collection, since getName below dereferences it.
		locationInfo = locationInfoCollection.get(locationId);

		boolean isShowLocationName = bundle.getBoolean("arg_show_location_name");
		TextView nameView = (TextView)root.findViewById(R.id.location_name);

		String homeName = locationInfo.getName();
		// For a geo location the title becomes the translated "Home" plus the name in brackets,
		// e.g. "Home (Paris)"; other locations show only their name.
		String title = isGeoLocation ? RsLocale.translate("Home") + " (" + homeName + ")" : homeName;
		nameView.setText(title);
		nameView.setVisibility(isShowLocationName ? View.VISIBLE : View.GONE);

		listView = (ListView)root.findViewById(R.id.weatherList);

		final List<ListItem> items = new ArrayList();

		currentPicker = new CurrentProviderPicker(activity, isGeoLocation, locationInfo, defaultCurrentProviderId);

		String currentProviderId = locationInfo.getCurrentProviderId();
		GeoLocationInfo geoInfo = getGeoLocationInfo();
		// For a geo location its own stored provider id replaces the one on LocationInfo.
		if(geoInfo != null) {
			currentProviderId = geoInfo.getCurrentProviderId();
		}

		currentPicker.setSelectedProviderId(currentProviderId);
		currentPicker.setNight(isNight);

		ListItem item = new ListItem("current", RsLocale.translate("Current weather"));
		// Null is stored as an empty string; updateItemSummary treats both as no explicit choice.
		item.value = currentProviderId == null ? "" : currentProviderId;
		updateItemSummary("current", item);
		items.add(item);

		// The station row goes at index 1 only when a location id exists; refreshStationSummary
		// and applyCurrentProvider look rows up by position.
		if(locationId != null) {
			item = new ListItem("station", RsLocale.translate("Weather station"));
			item.summary = getStationDescription();
			items.add(item);
		}

		forecastPicker = new ForecastProviderPicker(activity, isGeoLocation, locationInfo, defaultForecastProviderId);

		String forecastProviderId = locationInfo.getForecastProviderId();
		if(geoInfo != null) {
			forecastProviderId = geoInfo.getForecastProviderId();
		}

		item = new ListItem("forecast", RsLocale.translate("Weather forecast"));
		// The forecast row's value is whatever forecastPicker reports as selected.
		item.value = forecastPicker.getSelectedProviderId() == null ? "" : forecastPicker.getSelectedProviderId();
		updateItemSummary(item.id, item);
		items.add(item);

		// The rows are the same ListItem objects kept in items; the listeners below change them in
		// place and then call notifyDataSetChanged to redraw.
		listView.setAdapter(new PropertyListAdapter(activity, R.layout.list_property_item_layout, items));
		listView.setOnItemClickListener(this.itemClickListener);

		// A current-provider pick is saved at once and any chosen station is cleared, so the
		// station row falls back to the server's station description.
		currentPicker.updateSignal.add(new EventListener() {
				@Override
				public void onEvent(Event e) {
					String providerId = currentPicker.getSelectedProviderId();
					locationInfo.setCurrentProviderId(providerId);
					locationInfo.setStationInfo(null);
					locationInfo.apply();
					ListItem currentItem = items.get(0);
					currentItem.value = providerId;
					refreshStationSummary(items, currentItem);
				}
			});

		// The forecast pick only updates its row here; it reaches the location or geo object in
		// saveToIntent.
		forecastPicker.updateSignal.add(new EventListener() {
				@Override
				public void onEvent(Event e) {
					String providerId = forecastPicker.getSelectedProviderId();
					ListItem forecastItem = items.get(2);
					forecastItem.value = providerId;
					updateItemSummary(forecastItem.id, forecastItem);
					((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
				}
			});
	}

	@Override
	public void onDestroyView() {
		// The pickers stop their work before the view they update goes away.
		currentPicker.cancelLoading();
		forecastPicker.release();
		super.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		handleActivityResult(requestCode, resultCode, data);
	}

	public void close() {
		finishWithResult();
	}

	/**
	 * Ends with Activity.RESULT_OK.
	 */
	private void finishWithResult() {
		// The caller gets extra_location_id and isGeoLocation, plus geoLocationInfo for a geo
		// location.
		Intent intent = new Intent();
		saveToIntent(intent);
		Activity activity = this.getActivity();

		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	/**
	 * For a geo location the picks go into geoLocationInfo, which travels in the Intent; otherwise
	 * they are written into locationInfo and applied.
	 */
	public void saveToIntent(Intent intent) {
		LocationInfo info = locationInfo;
		if(isGeoLocation) {
			geoLocationInfo.setCurrentProviderId(currentPicker.getSelectedProviderId());
			geoLocationInfo.setForecastProviderId(forecastPicker.getSelectedProviderId());
			intent.putExtra("geoLocationInfo", geoLocationInfo);
		} else
		if(info != null) {
			info.setCurrentProviderId(currentPicker.getSelectedProviderId());
			info.setForecastProviderId(forecastPicker.getSelectedProviderId());
			info.apply();
		}

		intent.putExtra("extra_location_id", locationId);
		intent.putExtra("isGeoLocation", isGeoLocation);
	}

	/**
	 * Example: an empty value on the current row with a default id gives "Default: " plus that
	 * provider's name; a null default gives "Default: Default" in translated form.
	 */
	private void updateItemSummary(String code, ListItem item) {
		String providerId = item.value;
		if(providerId == null || "".equals(providerId)) {
			locationInfo.getServerInfo();
			String defaultProviderId = null;
			if("current".equals(code)) {
				defaultProviderId = this.defaultCurrentProviderId;
			} else
			if("forecast".equals(code)) {
				defaultProviderId = this.defaultForecastProviderId;
			}

			item.summary = RsLocale.translate("Default") + ": " + getProviderLabel(code, defaultProviderId);
		} else {
			item.summary = getProviderLabel(code, providerId);
		}
	}

	/**
	 * The station row is read at index 1; the given row's summary is then rebuilt and the whole
	 * list redrawn.
	 */
	private void refreshStationSummary(List<ListItem> items, ListItem item) {
		ListItem stationItem = items.get(1);
		stationItem.summary = getStationDescription();

		updateItemSummary(item.id, item);
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Uses the station stored on the location; if none, it falls back to the server's station only
	 * when the server's current provider equals the picker's selection, and marks the result as
	 * default.
	 */
	public String getStationDescription() {
		LocationInfo info = locationInfo;
		StationInfo station = null;
		boolean isDefault = false;
		if(info != null) {
			station = info.getStationInfo();
			if(station == null) {
				isDefault = true;
				ServerLocationInfo serverInfo = info.getServerInfo();
				if(ObjectUtils.equal(serverInfo.getCurrentProviderId(), currentPicker.getSelectedProviderId())) {
					station = serverInfo.getStationInfo();
				}
			}
		}

		if(station == null) {
			return RsLocale.translate("Default");
		}

		String name = station.getName();
		String id = station.getCleanId();
		// The clean id is shown in bold HTML before the name, e.g. id "KJFK" and name "Airport"
		// give a bold KJFK followed by Airport.
		if(id != null) {
			name =  "<b>" + id + "</b> " + name;
		}
		if(isDefault) {
			// A null name here needs both id and name to be null.
			if(name == null) {
				return RsLocale.translate("Default");
			}
			name = RsLocale.translate("Default") + ": " + name;
		}

		return name;
	}

	private String getProviderLabel(String code, String providerId) {
		// A null id is labelled "Default"; any other id is named through WeatherManager.
		if(ObjectUtils.equal(providerId, null)) {
			return RsLocale.translate("Default");
		}
		return WeatherManager.getProviderName(providerId);
	}

	private void openStationList() {
		// The station row exists only with a location id.
		if(locationId == null) throw new RuntimeException("locationId missing");
		Intent intent = new Intent();

		double latitude;
		double longitude;

		// Coordinates come from the geo object for a geo location, else from the stored location's
		// earth position.
		if(isGeoLocation) {
			latitude = geoLocationInfo.getLatitude();
			longitude = geoLocationInfo.getLongitude();
		} else {
			latitude = locationInfo.getEarthPosition().getLatitude();
			longitude = locationInfo.getEarthPosition().getLongitude();
		}

		intent.putExtra("extraServerScriptUrl", YoServer.geti().getServerScriptUrl());
		intent.putExtra("extraLatitudeId", latitude);
		intent.putExtra("extraLongitudeId", longitude);
		intent.putExtra("extraLocationId", locationId);
		intent.putExtra("extraIsNight", isNight);
		intent.setClass(getActivity(), StationListActivity.class);

		// handleActivityResult routes request code 1 to onStationPicked.
		startActivityForResult(intent, 1);
	}

	/**
	 * Updates the picker, the current row and the stored LocationInfo, then recomputes the station
	 * row after apply() so its description reflects the new station.
	 */
	private void applyCurrentProvider(String providerId, StationInfo station) {
		ListItem item = (ListItem)this.listView.getItemAtPosition(0);

		currentPicker.setSelectedProviderId(providerId);

		item.value = providerId;
		updateItemSummary("current", item);

		locationInfo.setCurrentProviderId(providerId);
		locationInfo.setStationInfo(station);
		locationInfo.apply();

		item = (ListItem)this.listView.getItemAtPosition(1);
		item.summary = getStationDescription();

		BaseAdapter baseAdapter = (BaseAdapter)this.listView.getAdapter();
		baseAdapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long itemId) {
			// Rows are identified by the id of the ListItem in the view tag, not by position.
			ListItem item = (ListItem)view.getTag();
			String code = item.id;
			if(ObjectUtils.equal(code, "station")) {
				openStationList();
				return;
			}

			boolean isCurrent = ObjectUtils.equal(code, "current");
			boolean isForecast = ObjectUtils.equal(code, "forecast");
			if(isCurrent) {
				String providerId = item.value;
				String selectedProviderId;

				if("wunderground".equals(providerId)) {
					if(locationInfo.getStationInfo() != null) {
						selectedProviderId = null; // wunderground is not preselected while a station is picked
					} else {
						selectedProviderId = providerId;
					}
				} else {
					selectedProviderId = providerId;
				}

				currentPicker.showDialog(selectedProviderId);
			}
			else
			if(isForecast) forecastPicker.showDialog(item.value);
		}
	};

	/**
	 * Only request code 1 is handled; other codes do nothing.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				this.onStationPicked(resultCode, data);
			default:
		}
	}

	public void onStationPicked(int resultCode, Intent data) {
		// A null Intent or a detached fragment ends early; otherwise the station arrives as JSON
		// under extraStationJson.
		if(data == null) return;
		FragmentActivity activity = getActivity();
		if(activity == null) return;
		final String providerId = data.getStringExtra("extraProviderId");
		final String weatherStationId = data.getStringExtra("extraStationId");
		JSONObject stationObject = JsonUtil.parseObject(data.getStringExtra("extraStationJson"));
		final StationInfo station = StationInfo.fromJson(stationObject);

		String stationType = JsonUtil.getString(stationObject, "type");
		boolean isPWS = ObjectUtils.equal(stationType, "pws");

		// A "pws" station with id "123" gives code "pws:123".
		String stationCode = isPWS ? "pws:" + weatherStationId : weatherStationId;

		// Any station whose type is not "pws" is applied at once without a prompt.
		if(stationCode == null || !isPWS) {
			applyCurrentProvider(providerId, station);
			return;
		}

		// private stations are applied only after the user confirms
		String title = RsLocale.translate("Warning").toUpperCase();
		String text = RsLocale.format("Private Weather Stations may not be reliable.") + "\n\n" + RsLocale.format("Do you really want to receive the weather from \"{0}\"?", station.getCleanId() + " " + station.getName());

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(text);
		builder.setTitle(title);
		// Only OK applies the station; Cancel keeps the previous provider and station.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyCurrentProvider(providerId, station);
			}
		});
		builder.setNegativeButton(RsLocale.translate("Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public GeoLocationInfo getGeoLocationInfo() {
		return geoLocationInfo;
	}

}
