/*
 * Builds a stations request from the intent's server script url and coordinates, loads it with a
 * JsonLoadTask, and on finish either shows a message or fills the list through
 * PropertyListAdapter. The parsed stations array is kept, so a tapped row's position finds the
 * same station object for the result. loadTask is non-null only while the request runs. The finish
 * listener and onDestroy both clear it, and onDestroy also removes the listener and cancels the
 * task, so no result is handled once the screen is gone.
 */
package yo.host.ui.location.properties;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.ui.ListItem;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.host.ui.options.BaseSettingsActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.StationInfo;
import yo.lib.model.server.YoServer;

/**
 * Lists the weather stations around a place, nearest first, as the server finds them
 * (request=stations with the place's lat and lon). The location's own station is marked. A tap
 * finishes with the station: its provider, its id without the "pws:" prefix and its JSON.
 */
public class StationListActivity extends BaseSettingsActivity {
	private JsonLoadTask loadTask;
	private ListView listView;
	private TextView messageView;
	private View progressView;
	/**
	 * Row positions index into this array; the list adapter is set only when it has at least one
	 * station.
	 */
	private JSONArray stations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(RsLocale.translate("Weather station"));
		setContentView(R.layout.station_list_layout);
		listView = (ListView) findViewById(R.id.station_list);
		messageView = (TextView) findViewById(R.id.message);
		progressView = findViewById(R.id.progress);
		// Single choice lets showStations mark the location's current station as checked.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onStationPicked((JSONObject) JsonUtil.getItem(stations, position));
			}
		});

		Intent intent = getIntent();
		// Missing coordinates default to 0, and each is written with five decimals, e.g. 48.8566
		// becomes "48.85660".
		String url = intent.getStringExtra("extraServerScriptUrl")
				+ "?request=stations"
				+ "&lat=" + formatCoordinate(intent.getDoubleExtra("extraLatitudeId", 0))
				+ "&lon=" + formatCoordinate(intent.getDoubleExtra("extraLongitudeId", 0));
		loadTask = new JsonLoadTask(url);
		loadTask.onFinishSignal.add(loadListener);
		loadTask.start();
	}

	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			loadTask.onFinishSignal.remove(loadListener);
			loadTask.cancel();
			loadTask = null;
		}
		super.onDestroy();
	}

	private static String formatCoordinate(double value) {
		// Locale.US keeps the decimal point a dot; in a comma locale 2.5 would come out as
		// "2,50000" inside the query.
		return String.format(Locale.US, "%.5f", value);
	}

	private EventListener loadListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The task is kept in a local before the field is cleared, so the rest of the handler
			// can still read its result.
			JsonLoadTask task = loadTask;
			task.onFinishSignal.remove(this);
			loadTask = null;
			progressView.setVisibility(View.GONE);
			// A cancelled task ends here with the progress hidden and no message.
			if (task.isCancelled()) return;
			Exception error = task.getError();
			// A transport error takes precedence; otherwise the JSON is checked for an error the
			// server reported.
			if (error == null) error = YoServer.findServerSideError(task.getJson());
			stations = JsonUtil.getJSONArray(task.getJson(), "stations");
			// A reply without a stations array is shown as a network error, the same as a failed
			// request.
			if (error != null || stations == null) {
				showMessage(RsLocale.translate("Network error"));
				return;
			}
			if (stations.length() == 0) {
				showMessage(RsLocale.translate("No weather stations nearby"));
				return;
			}
			showStations();
		}
	};

	private void showMessage(String text) {
		messageView.setText(text);
		messageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Rows give the name over "<b>ID</b> 12.3 km".
	 */
	private void showStations() {
		StationInfo current = null;
		// The location's current station is found through extraLocationId; an unknown location
		// leaves no row checked.
		LocationInfo info = LocationInfoCollection.geti().get(getIntent().getStringExtra("extraLocationId"));
		if (info != null) current = info.getStationInfo();

		List<ListItem> items = new ArrayList<ListItem>();
		int checked = -1;
		for (int i = 0; i < stations.length(); i++) {
			JSONObject station = (JSONObject) JsonUtil.getItem(stations, i);
			String id = JsonUtil.getString(station, "id");
			ListItem item = new ListItem(id, JsonUtil.getString(station, "name"));
			// One decimal with a dot, e.g. a distance of 12.34 is shown as "12.3".
			String distance = String.format(Locale.US, "%.1f", JsonUtil.getFloat(station, "distance"));
			item.summary = "<b>" + StationInfo.fromJson(station).getCleanId() + "</b> " + distance + " " + RsLocale.translate("km");
			items.add(item);
			// Compares the station's raw "id" with current.getId(), not the clean id shown in the
			// row.
			if (current != null && ObjectUtils.equal(current.getId(), id)) checked = i;
		}
		listView.setAdapter(new PropertyListAdapter(this, R.layout.list_property_item_layout, items));
		if (checked != -1) listView.setItemChecked(checked, true);
	}

	private void onStationPicked(JSONObject station) {
		Intent data = new Intent();
		data.putExtra("extraProviderId", JsonUtil.getString(station, "provider"));
		data.putExtra("extraStationId", StationInfo.fromJson(station).getCleanId());
		data.putExtra("extraStationJson", JsonUtil.toJsonString(station));
		setResult(RESULT_OK, data);
		finish();
	}
}
