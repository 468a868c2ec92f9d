/*
 * Holds the built-in landscapes as pairs of a landscape class and an inline JSON manifest, and
 * turns one entry into a LandscapeInfo. createLandscapeInfo parses the manifest text, reads it
 * into a LandscapeManifest, uses its id as the LandscapeInfo origin and derives a local folder
 * under the given path. landscapeIds lists the same eight ids as plain strings, and isYowindowId
 * tests for their shared prefix.
 */
package yo.lib.landscape;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

import yo.lib.landscape.airport.AirportLandscape;
import yo.lib.holiday.AmericanaLandscape;
import yo.lib.landscape.pagoda.PagodaLandscape;
import yo.lib.landscape.seaside.SeasideLandscape;
import yo.lib.landscape.town.TownLandscape;
import yo.lib.landscape.valley.ValleyLandscape;
import yo.lib.landscape.village.VillageLandscape;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.stage.landscape.SkyLandscape;

public class LandscapeRegistry {
	/**
	 * Pairs a landscape class with the manifest text describing it; the text is parsed only when
	 * createLandscapeInfo is called.
	 */
	public static class LandscapeEntry {
		public Class landscapeClass;
		public String manifestJson;

		public LandscapeEntry(Class clazz, String jsonString) {
			this.landscapeClass = clazz;
			this.manifestJson = jsonString;
		}
	}

	/**
	 * Manifest text uses unquoted keys and numbers written as strings, giving id, size, horizon
	 * level and sky range; if parsing fails createLandscapeInfo logs and returns null for that
	 * entry.
	 */
	public static final LandscapeEntry[] landscapes = new LandscapeEntry[] {
		new LandscapeEntry(
			VillageLandscape.class,
			"{name:\"Village\", type:\"plugin\", id:\"com.yowindow.village\",\n   " +
			"width:\"960\", height:\"960\", horizonLevel:\"785\",\n" +
			"\tskyLevelRange: {min:\"-2000\", max:\"600\"},\n" +
			"about:\"(C) Example Studio\nArt: Anton Vega\nProgramming: Boris Lund\"\n" +
			"}"
		),
		new LandscapeEntry(
			TownLandscape.class,
			"{name: \"Town\", type: \"plugin\", id: \"com.yowindow.town\",\n" +
				"   width: \"1200\", height: \"1200\", horizonLevel: \"852\",\n" +
				"   hudConflictLevel : \"731\",\n" +
				"   skyLevelRange : {min: \"-2000\", max: \"600\"},\n" +
				"   about: \"(C) Example Studio\nArt: Clara Moss, Anton Vega, Dmitri Hale\nProgramming: Boris Lund\"\n" +
				"}"
		),
		new LandscapeEntry(
			AmericanaLandscape.class,
			"{name: \"Americana\", type: \"plugin\", id: \"com.yowindow.americana\",\n" +
				"   width: \"1200\", height: \"1200\", horizonLevel: \"815\",\n" +
				"   hudConflictLevel : \"731\",\n" +
				"   skyLevelRange : {min: \"-2000\", max: \"600\"},\n" +
				"   about: \"(C) Example Studio\nArt: Art: Elena Frost, Felix K. Stone\nProgramming: Boris Lund\"\n" +
				"}"
		),
		new LandscapeEntry(
			ValleyLandscape.class,
			"{name: \"Valley\", type: \"plugin\", id: \"com.yowindow.valley\",\n" +
				"   width: \"960\", height: \"960\", horizonLevel: \"750\",\n" +
				"\tskyLevelRange : {min: \"-1000\", max: \"600\"},\n" +
				"\tportraitXRange: {min:\"160\", max=\"800\"},\n" +
				"   about: \"(C) Example Studio\nArt: Anton Vega, Gleb Rowan\nProgramming: Boris Lund\"\n" +
				"}"
		),
		new LandscapeEntry(
			SeasideLandscape.class,
			"{name: \"Seaside\", type: \"plugin\", id: \"com.yowindow.seaside\",\n" +
				"    width: \"960\", height: \"960\", horizonLevel: \"715\",\n" +
				"    skyLevelRange : {min: \"-2000\", max: \"700\"},\n" +
				"    about: \"(C) Example Studio\nArt: Gleb Rowan, Anton Vega\nProgramming: Boris Lund\"\n" +
				"}"
		),
		new LandscapeEntry(
			AirportLandscape.class,
			"{name: \"Airport\", type: \"plugin\", id: \"com.yowindow.airport\",\n" +
				"   width: \"960\", height: \"960\", horizonLevel: \"806\",\n" +
				"   skyLevelRange : {min: \"0\", max: \"600\"},\n" +
				"   about: \"(C) Example Studio\nArt: Clara Moss, Anton Vega\nProgramming: Boris Lund\"\n" +
				"}"
		),
		new LandscapeEntry(
			PagodaLandscape.class,
			"{name: \"Pagoda\", type: \"plugin\", id: \"com.yowindow.oriental\",\n" +
				"   width: \"960\", height: \"960\", horizonLevel: \"795\",\n" +
				"   skyLevelRange : {min: \"0\", max: \"960\"},\n" +
				"   about: \"(C) Example Studio\nArt: Clara Moss, Anton Vega\nProgramming: Boris Lund\"\n" +
				"}"
		),
		new LandscapeEntry(
			SkyLandscape.class,
			"{name: \"Sky\", type: \"plugin\", id: \"com.yowindow.sky\",\n" +
					"   width: \"1280\", height: \"1280\", horizonLevel: \"1060\",\n" +
					"   skyLevelRange : {min: \"213\", max: \"1280\"},\n" +
					"   about: \"(C) Example Studio\nArt: Anton Vega\nProgramming: Boris Lund\"\n" +
					"}"
		)
	};

	/**
	 * The ids of the manifests above as plain strings, in a different order from the landscapes
	 * array.
	 */
	public static String[] landscapeIds = new String[] {
			"com.yowindow.village",
			"com.yowindow.americana",
			"com.yowindow.valley",
			"com.yowindow.seaside",
			"com.yowindow.airport",
			"com.yowindow.oriental",
			"com.yowindow.town",
			"com.yowindow.sky"
	};

	/**
	 * Returns null after logging the stack trace when the manifest text cannot be parsed;
	 * otherwise the result carries the manifest, the landscape class and a local path.
	 */
	public static LandscapeInfo createLandscapeInfo(String path, LandscapeEntry item) {
		JSONObject json;
		try {
			json = new JSONObject(item.manifestJson);
		} catch (JSONException exception) {
			Log2.error(ObjectUtils.stackTraceToString(exception));
			return null;
		}

		LandscapeManifest manifest = new LandscapeManifest();
		manifest.readJson(json);

		// The id becomes the origin and must be present, since indexOf below dereferences it.
		String origin = JsonUtil.getString(json, "id", null);

		LandscapeInfo landscapeInfo = new LandscapeInfo(origin);
		landscapeInfo.setManifest(manifest);
		landscapeInfo.setLandscapeClass(item.landscapeClass);

		String code = origin;
		// The prefix is removed by its length, so "com.yowindow.village" with path "/data/l" gives
		// local path "/data/l/village"; an id without the prefix is used whole.
		if(origin.indexOf("com.yowindow.") != -1) {
			code = origin.substring("com.yowindow.".length());
		}

		landscapeInfo.setLocalPath(path + "/" + code);
		return landscapeInfo;
	}

	/**
	 * True only when the id starts with the prefix; null gives false, as does an id holding the
	 * prefix further in.
	 */
	public static boolean isYowindowId(String landscapeId) {
		if(landscapeId == null) return false;
		return landscapeId.indexOf("com.yowindow.") == 0;
	}
}
