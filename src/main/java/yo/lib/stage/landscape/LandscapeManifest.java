package yo.lib.stage.landscape;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.Range;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Size;
import rs.lib.json.JsonUtil;

/**
 * What a landscape says of itself in its manifest (landscape.ywlj), a JSON object whose numbers
 * may be written as strings: name, type ("plugin" or "picture"), width and height of the land in
 * vector units, horizonLevel (-1 for none), skyLevelRange and portraitXRange ({min, max}),
 * rotation of the photo in degrees, wantSky, outlineBlurRequired, "depth" (see DepthInfo),
 * "parallax" (see ParallaxInfo), and "portrait" and "landscape" for the view in each orientation
 * ({undisclosedSize: {width, height}, pivot: {x, y}}).
 */
public class LandscapeManifest {
	private String myName;
	private String myType;
	private int myWidth = 0;
	private int myHeight = 0;
	/**
	 * -1 means no horizon; readJson uses the same default.
	 */
	private int myHorizonLevel = -1;
	private Range mySkyLevelRange;
	private Range myPortraitXRange;
	private OrientationInfo myPortraitInfo;
	private OrientationInfo myLandscapeInfo;
	private int myRotation = 0;
	/**
	 * The sky is shown unless the manifest sets wantSky to false.
	 */
	private boolean myWantSky = true;
	private boolean myIsOutlineBlurRequired = false;
	private DepthInfo myDepthInfo;
	private ParallaxInfo myParallaxInfo;

	/**
	 * How the landscape is shown in one orientation: the area that must stay in view, and the
	 * point of the land that the view centres on.
	 */
	public static class OrientationInfo {
		private Size myUndisclosedSize;
		private Point2 myPivot;

		/**
		 * Null when the manifest sets none.
		 */
		public Size getUndisclosedSize() {
			return myUndisclosedSize;
		}

		public Point2 getPivot() {
			return myPivot;
		}
	}

	/**
	 * The manifest in the stream, of the landscape at url; the stream is read to its end.
	 */
	public static LandscapeManifest loadJson(String url, InputStream in) throws IOException, JSONException {
		// The whole stream is read into memory before parsing. This method does not close it; the
		// caller must.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		JSONObject json;
		try {
			// The bytes are decoded as UTF-8.
			json = new JSONObject(out.toString("UTF-8"));
		} catch (JSONException e) {
			// The url goes into the message so that the failing landscape can be told apart.
			throw new JSONException("manifest of " + url + " is not read, " + e.getMessage());
		}
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.readJson(json);
		return manifest;
	}

	/**
	 * Every field is set again, and absent keys take their defaults, so a second read keeps
	 * nothing from the first. depth and parallax are null when absent.
	 */
	public void readJson(JSONObject json) {
		myName = JsonUtil.getString(json, "name");
		myType = JsonUtil.getString(json, "type");
		myWidth = JsonUtil.getInt(json, "width", 0);
		myHeight = JsonUtil.getInt(json, "height", 0);
		myHorizonLevel = JsonUtil.getInt(json, "horizonLevel", -1);
		// An absent range is null.
		mySkyLevelRange = readRange(json.optJSONObject("skyLevelRange"));
		myPortraitXRange = readRange(json.optJSONObject("portraitXRange"));
		myRotation = JsonUtil.getInt(json, "rotation", 0);
		myWantSky = JsonUtil.getBoolean(json, "wantSky", true);
		myIsOutlineBlurRequired = JsonUtil.getBoolean(json, "outlineBlurRequired", false);
		myDepthInfo = null;
		JSONObject depth = json.optJSONObject("depth");
		if (depth != null) {
			myDepthInfo = new DepthInfo();
			myDepthInfo.readJson(depth);
		}
		myParallaxInfo = null;
		JSONObject parallax = json.optJSONObject("parallax");
		if (parallax != null) {
			myParallaxInfo = new ParallaxInfo();
			myParallaxInfo.readJson(parallax);
		}
		// Orientations are read last, because their default pivot uses the width and height read
		// above.
		myPortraitInfo = readOrientation(json.optJSONObject("portrait"));
		myLandscapeInfo = readOrientation(json.optJSONObject("landscape"));
	}

	private static Range readRange(JSONObject json) {
		if (json == null) return null;
		// min and max are taken as written in the manifest.
		return new Range(JsonUtil.getFloat(json, "min"), JsonUtil.getFloat(json, "max"));
	}

	/**
	 * Without a pivot, the view centres on the middle of the land's bottom edge.
	 */
	private OrientationInfo readOrientation(JSONObject json) {
		// An absent orientation is null and gets no default pivot.
		if (json == null) return null;
		OrientationInfo info = new OrientationInfo();
		JSONObject size = json.optJSONObject("undisclosedSize");
		if (size != null) {
			// Stays null when the manifest has no undisclosedSize.
			info.myUndisclosedSize = new Size(JsonUtil.getFloat(size, "width"), JsonUtil.getFloat(size, "height"));
		}
		JSONObject pivot = json.optJSONObject("pivot");
		// With no pivot, a land 1000 wide and 600 high centres on (500, 600).
		info.myPivot = pivot != null ? new Point2(JsonUtil.getFloat(pivot, "x"), JsonUtil.getFloat(pivot, "y")) : new Point2(myWidth / 2f, myHeight);
		return info;
	}

	public String getName() {
		return myName;
	}

	public String getType() {
		return myType;
	}

	public int getWidth() {
		return myWidth;
	}

	public void setWidth(int value) {
		// Only the field changes; default pivots already made keep the old size.
		myWidth = value;
	}

	public int getHeight() {
		return myHeight;
	}

	public void setHeight(int value) {
		myHeight = value;
	}

	public int getHorizonLevel() {
		return myHorizonLevel;
	}

	public Range getSkyLevelRange() {
		return mySkyLevelRange;
	}

	public Range getPortraitXRange() {
		return myPortraitXRange;
	}

	public OrientationInfo getPortraitInfo() {
		return myPortraitInfo;
	}

	public OrientationInfo getLandscapeInfo() {
		return myLandscapeInfo;
	}

	public int getRotation() {
		return myRotation;
	}

	public boolean wantSky() {
		return myWantSky;
	}

	public void setWantSky(boolean value) {
		myWantSky = value;
	}

	public boolean isOutlineBlurRequired() {
		return myIsOutlineBlurRequired;
	}

	public DepthInfo getDepthInfo() {
		return myDepthInfo;
	}

	public ParallaxInfo getParallaxInfo() {
		return myParallaxInfo;
	}

	@Override
	public String toString() {
		return "name=" + myName + ", type=" + myType + ", size=" + myWidth + "x" + myHeight + ", horizonLevel=" + myHorizonLevel;
	}

	public void setType(String value) {
		myType = value;
	}

	public void setOutlineBlurRequired(boolean value) {
		myIsOutlineBlurRequired = value;
	}

	public void setHorizonLevel(int value) {
		myHorizonLevel = value;
	}
}
