package yo.widget;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;

import yo.host.model.provider.HostModel2;

/**
 * The app's home-screen widgets and their look, kept in the host preferences under "widget":
 * {widgets: [{id, providerId, locationId, kind, buttons}], iconSetId, themeId, themeMode,
 * backgroundColor, backgroundAlpha, textColor, rounded, textShadow}. Read when made; apply()
 * writes it back and dispatches onChange, and the caller then invalidates the store.
 */
public class WidgetConfig {
	public EventDispatcher onChange = new EventDispatcher();
	public boolean rounded;
	/**
	 * RGB of the widgets' background.
	 */
	public int backgroundColor;
	/**
	 * Opacity of the widgets' background, 0 to 1.
	 */
	public float backgroundAlpha;
	/**
	 * RGB of the widgets' text.
	 */
	public int textColor;
	/**
	 * 0 light, 1 dark, 2 the user's colours.
	 */
	public int themeMode;
	public boolean textShadow;
	private String myIconSetId;
	private String myThemeId;
	private ArrayList<WidgetHost> myWidgets = new ArrayList<WidgetHost>();

	public WidgetConfig() {
		JSONObject json = getJson(false);
		// When nothing is stored, the defaults are the "color" icon set, the dark theme, a black
		// background at 0.6 opacity, white text, rounded corners and no text shadow.
		myIconSetId = JsonUtil.getString(json, "iconSetId", "color");
		myThemeId = JsonUtil.getString(json, "themeId", "dark");
		themeMode = JsonUtil.getInt(json, "themeMode", 1);
		backgroundColor = JsonUtil.getInt(json, "backgroundColor", 0x000000);
		backgroundAlpha = JsonUtil.getFloat(json, "backgroundAlpha", 0.6f);
		textColor = JsonUtil.getInt(json, "textColor", 0xffffff);
		rounded = JsonUtil.getBoolean(json, "rounded", true);
		textShadow = JsonUtil.getBoolean(json, "textShadow", false);
		JSONArray widgets = JsonUtil.getJSONArray(json, "widgets");
		// A missing "widgets" array leaves the list empty.
		for (int i = 0; widgets != null && i < widgets.length(); i++) {
			JSONObject w = widgets.optJSONObject(i);
			// Widgets keep their stored order. An entry stored without "buttons" gets the buttons.
			myWidgets.add(new WidgetHost(JsonUtil.getInt(w, "id"), JsonUtil.getInt(w, "providerId"), JsonUtil.getString(w, "locationId"),
				JsonUtil.getInt(w, "kind"), JsonUtil.getBoolean(w, "buttons", true)));
		}
	}

	/**
	 * This is the live list. Changes to it reach the prefs only through apply().
	 */
	public ArrayList<WidgetHost> getWidgets() {
		return myWidgets;
	}

	/**
	 * null when there is no widget with the id.
	 */
	public WidgetHost findWidget(int id) {
		// Ids are not checked for duplicates on add, and the first widget with the id wins.
		for (WidgetHost widget : myWidgets) {
			if (widget.id == id) return widget;
		}
		return null;
	}

	public void addWidget(WidgetHost widget) {
		myWidgets.add(widget);
	}

	public void removeWidget(int id) {
		WidgetHost widget = findWidget(id);
		// An unknown id is ignored.
		if (widget != null) myWidgets.remove(widget);
	}

	public String getIconSetId() {
		return myIconSetId;
	}

	public String getThemeId() {
		return myThemeId;
	}

	public void apply() {
		JSONObject json = getJson(true);
		JsonUtil.putString(json, "iconSetId", myIconSetId);
		JsonUtil.putString(json, "themeId", myThemeId);
		JsonUtil.putInt(json, "themeMode", themeMode);
		JsonUtil.putInt(json, "backgroundColor", backgroundColor);
		// The float is stored as a double and read back with getFloat().
		JsonUtil.putDouble(json, "backgroundAlpha", backgroundAlpha);
		JsonUtil.putInt(json, "textColor", textColor);
		JsonUtil.putBoolean(json, "rounded", rounded);
		JsonUtil.putBoolean(json, "textShadow", textShadow);
		// The array is rebuilt from the list on every apply(), so removed widgets drop out of the
		// stored JSON.
		JSONArray widgets = new JSONArray();
		for (WidgetHost widget : myWidgets) {
			JSONObject w = new JSONObject();
			JsonUtil.putInt(w, "id", widget.id);
			JsonUtil.putInt(w, "providerId", widget.providerId);
			JsonUtil.putString(w, "locationId", widget.locationId);
			JsonUtil.putInt(w, "kind", widget.kind);
			JsonUtil.putBoolean(w, "buttons", widget.hasButtons());
			widgets.put(w);
		}
		JsonUtil.putArray(json, "widgets", widgets);
		// Listeners are told only after the JSON is written. Invalidating the store is left to the
		// caller.
		onChange.dispatch(null);
	}

	private static JSONObject getJson(boolean create) {
		return JsonUtil.getJSONObject(HostModel2.getPrefs(create).getJson(), "widget", create);
	}
}
