/*
 * Fixed location data, both static: country ids for left-hand traffic, and a LocationInfo built at
 * class load by parsing a literal record in the server's form.
 */
package yo.lib.model.location;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationConstants {
	/**
	 * Geoname ids of the countries that drive on the left.
	 */
	public static final String[] LEFT_HAND_TRAFFIC_COUNTRIES = {
		"2635167", "2963597", "1861060", "2077456", "2186224", "1269750", "1168579", "1210997",
		"1227603", "953987", "192950", "1605651", "1643084", "1733045", "1880251", "1819730"
	};

	/**
	 * The built-in location, known before the server answers.
	 */
	public static final LocationInfo OXFORD_INFO = new LocationInfo(new ServerLocationInfo(parse(
		"{id: '2640729', name: 'Oxford', icao: 'EGTK', path: '2635167/6269131/2640729',"
		+ " latitude: '51.75222', longitude: '-1.25596', timeZone: '0',"
		+ " seasonMap: [{season: 'spring', start: '03-01'}, {season: 'summer', start: '06-01'},"
		+ " {season: 'autumn', start: '09-01'}, {season: 'winter', start: '12-01'}]}")));

	/**
	 * A parse failure is rethrown unchecked, so class initialization fails instead of leaving
	 * OXFORD_INFO null.
	 */
	private static JSONObject parse(String json) {
		try {
			return new JSONObject(json);
		}
		catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
