/*
 * Holds one server location record and keeps the parsed JSON beside the fields read from it. Every
 * read goes through readServerNode, whether it comes from JSON or from XML attributes turned into
 * JSON. readServerNode refills each field, registers landscapes the device hasn't seen, and
 * dispatches onUpdated. writeJson writes the kept record back, with the current provider ids and
 * station in place of the ones it was read with. The provider and station setters only raise the
 * invalid flag, which apply() clears; reading again leaves that flag as it is.
 */
package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;
import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;
import rs.lib.xml.XmlUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * A location as the server describes it: {id, name, icao, path "countryId/…", yrnoPath,
 * latitude, longitude, timeZone (hours), seasonMap [..], landscape, landscapes [{shortId, name}],
 * currentProviderId, forecastProviderId, station {..}, digest}. Setters mark it invalid until
 * apply().
 */
public class ServerLocationInfo {
	/**
	 * The last record read, reused by writeJson so that keys this class doesn't parse are written
	 * back too.
	 */
	private JSONObject myJson;
	private String myId;
	private String myName;
	private String myIcao;
	private String myPath;
	private String myYrnoPath;
	private EarthPosition myEarthPosition;
	private float myTimeZone = Float.NaN;
	private SeasonMap mySeasonMap = new SeasonMap(null);
	private String myLandscapeId;
	private LandscapeItem[] myLandscapeItems;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private StationInfo myStationInfo;
	private String myDigest;
	private boolean myIsInvalid = false;

	public static class LandscapeItem {
		public String shortId;
		public String name;
	}

	public ServerLocationInfo() {
	}

	public ServerLocationInfo(JSONObject json) {
		readServerNode(json);
	}

	public ServerLocationInfo(Element element) {
		readServerNode(element);
	}

	/**
	 * false when there is no record with an id to read.
	 */
	public boolean readJson(JSONObject json) {
		// When the id is missing, nothing is read and no field changes.
		if (JsonUtil.getString(json, "id") == null) return false;
		readServerNode(json);
		return true;
	}

	public void writeJson(JSONObject json) {
		try {
			// Copies the kept record through its text, so the edits below don't touch myJson.
			JSONObject record = myJson == null ? new JSONObject() : new JSONObject(myJson.toString());
			JsonUtil.putString(record, "currentProviderId", myCurrentProviderId);
			JsonUtil.putString(record, "forecastProviderId", myForecastProviderId);
			// The old station is removed first, so a null StationInfo writes none.
			record.remove("station");
			if (myStationInfo != null) {
				myStationInfo.writeJson(JsonUtil.getJSONObject(record, "station", true));
			}
			JSONArray names = record.names();
			// Merges key by key into the caller's object, overwriting keys of the same name and
			// keeping the rest; names() is null for an empty record.
			for (int i = 0; names != null && i < names.length(); i++) {
				json.put(names.getString(i), record.get(names.getString(i)));
			}
		}
		catch (JSONException e) {
			// A failure is only logged, so json may already hold some of the keys.
			Log2.logException(e);
		}
	}

	public void readServerNode(JSONObject json) {
		myJson = json;
		myId = LocationUtil.normalizeId(JsonUtil.getString(json, "id"));
		myName = JsonUtil.getString(json, "name");
		myIcao = JsonUtil.getString(json, "icao");
		myPath = JsonUtil.getString(json, "path");
		myYrnoPath = JsonUtil.getString(json, "yrnoPath");
		float latitude = JsonUtil.getFloat(json, "latitude");
		float longitude = JsonUtil.getFloat(json, "longitude");
		// If either coordinate is missing, there is no position rather than a half one.
		myEarthPosition = Float.isNaN(latitude) || Float.isNaN(longitude) ? null : new EarthPosition(latitude, longitude);
		myTimeZone = JsonUtil.getFloat(json, "timeZone");
		mySeasonMap = new SeasonMap(JsonUtil.getJSONArray(json, "seasonMap"));
		myLandscapeId = JsonUtil.getString(json, "landscape");
		JSONArray landscapes = JsonUtil.getJSONArray(json, "landscapes");
		// Cleared first, so a record without landscapes drops the ones from an earlier read.
		myLandscapeItems = null;
		if (landscapes != null) {
			myLandscapeItems = new LandscapeItem[landscapes.length()];
			for (int i = 0; i < landscapes.length(); i++) {
				JSONObject o = landscapes.optJSONObject(i);
				LandscapeItem item = new LandscapeItem();
				item.shortId = JsonUtil.getString(o, "shortId");
				item.name = JsonUtil.getString(o, "name");
				myLandscapeItems[i] = item;
			}
			addUnseenLandscapes();
		}
		myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
		myStationInfo = StationInfo.fromJson(JsonUtil.getJSONObject(json, "station"));
		myDigest = JsonUtil.getString(json, "digest");
		// Field initializers run before any constructor body, so onUpdated exists even when a
		// constructor reads; listeners hear of every read, including rereads of the same record.
		onUpdated.dispatch(null);
	}

	/**
	 * A landscape of the record that the device has not seen enters the landscape collection as
	 * new, and the user is not told of it yet.
	 */
	private void addUnseenLandscapes() {
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		JSONArray unseen = new JSONArray();
		for (LandscapeItem item : myLandscapeItems) {
			String landscapeId = PhotoLandscape.composeRemoteLandscapeId(item.shortId);
			// Ids the collection already holds are skipped, so a known landscape is not added
			// again.
			if (collection.get(landscapeId) != null) continue;
			JSONObject local = new JSONObject();
			JsonUtil.putString(local, "id", landscapeId);
			JsonUtil.putBoolean(local, "new", true);
			unseen.put(local);
		}
		// With nothing new, the collection is neither read nor told of a change.
		if (unseen.length() == 0) return;
		try {
			collection.readJson(unseen);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
		// Dispatched even when readJson failed.
		collection.dispatchLocalChange();
	}

	/**
	 * The same record as XML attributes: id, name, icao, path, yrnoPath, latitude, longitude,
	 * timeZone, landscape, digest.
	 */
	public void readServerNode(Element element) {
		JSONObject json = new JSONObject();
		// Only these keys are copied, as strings; the record gets no seasonMap, landscapes,
		// providers or station.
		String[] names = {"id", "name", "icao", "path", "yrnoPath", "latitude", "longitude", "timeZone", "landscape", "digest"};
		for (String name : names) {
			JsonUtil.putString(json, name, XmlUtil.getAttribute(element, name));
		}
		readServerNode(json);
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public String getIcao() {
		return myIcao;
	}

	public String getPath() {
		return myPath;
	}

	public String getYrnoPath() {
		return myYrnoPath;
	}

	public EarthPosition getEarthPosition() {
		return myEarthPosition;
	}

	/**
	 * Hours from GMT, NaN when unknown.
	 */
	public float getTimeZone() {
		return myTimeZone;
	}

	public SeasonMap getSeasonMap() {
		return mySeasonMap;
	}

	public String getLandscapeId() {
		return myLandscapeId;
	}

	public LandscapeItem[] getLandscapeItems() {
		return myLandscapeItems;
	}

	public String getDigest() {
		return myDigest;
	}

	public String getProviderId(String requestType) {
		// Only the request types current and forecast have a provider; any other gives null.
		if ("current".equals(requestType)) return myCurrentProviderId;
		if ("forecast".equals(requestType)) return myForecastProviderId;
		return null;
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public void setCurrentProviderId(String id) {
		// Setting the same id again leaves the invalid flag untouched.
		if (ObjectUtils.equal(myCurrentProviderId, id)) return;
		myCurrentProviderId = id;
		myIsInvalid = true;
	}

	public void setForecastProviderId(String id) {
		if (ObjectUtils.equal(myForecastProviderId, id)) return;
		myForecastProviderId = id;
		myIsInvalid = true;
	}

	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	public void setStationInfo(StationInfo value) {
		// Compared by identity, so an equal but separate StationInfo still marks the record
		// invalid.
		if (myStationInfo == value) return;
		myStationInfo = value;
		myIsInvalid = true;
	}

	public boolean isInvalid() {
		return myIsInvalid;
	}

	public void apply() {
		myIsInvalid = false;
	}

	/**
	 * Dispatched after the record is read again from the server's answer.
	 */
	public EventDispatcher onUpdated = new EventDispatcher();
}
