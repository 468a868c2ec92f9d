/*
 * Builds the image URL for one radar tile. getBounds converts tile indices into a Web Mercator
 * bounding box in meters, and buildUrlString formats that box into one of two service requests,
 * chosen by the shared static category. setCategory must be called with CANADA before any CANADA
 * URL is built, since only that call creates the UTC date formatter the CANADA branch uses.
 */
package yo.lib.radar.tile.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import yo.lib.radar.utils.Constants;

@SuppressWarnings("WeakerAccess")
public class WeatherServiceUtils {

	// Web Mercator extent in meters
	private static final double[] worldExtent = {-2.003750834789244E07, 2.003750834789244E07};
	private static final String BB_SEPARATOR = ",";
	private static LocationCategory ourCategory = LocationCategory.UNITED_STATES;
	private static SimpleDateFormat ourDateFormat;

	/**
	 * The world spans twice the extent, and each tile covers worldSpan / 2^tilePartition. Bounds
	 * are minX, maxX, minY, maxY, with y counted down from the top. Example: x = 0, y = 0,
	 * partition 1 gives -2.0e7..0 in x and 0..2.0e7 in y, the northwest quarter.
	 */
	protected static float[] getBounds(int x, int y, int tilePartition) {
		float[] bounds = new float[4];
		double worldSpan = worldExtent[1] * 2;
		float tileSpan = (float) (worldSpan/(Math.pow(2.0,tilePartition)));
		bounds[0] = (float) (worldExtent[0]+x*tileSpan);
		bounds[1] = (float) (worldExtent[0]+(x+1)*tileSpan);
		bounds[2] = (float) (worldExtent[1]-(y+1)*tileSpan);
		bounds[3] = (float) (worldExtent[1]-y*tileSpan);

		return bounds;
	}

	public static String buildUrlString(int myTileX, int myTileY, int myZoomLevel,
	                                    long start, long end) {

		float[] bounds = getBounds(myTileX, myTileY, myZoomLevel);
		// Reorders the bounds into minX,minY,maxX,maxY.
		String bbox = Float.toString(bounds[0]) + BB_SEPARATOR + Float.toString(bounds[2]) + BB_SEPARATOR + Float.toString(bounds[1]) + BB_SEPARATOR + Float.toString(bounds[3]);
		String serviceUrl = "";

		// A null category throws NullPointerException here.
		switch (ourCategory) {
			case UNITED_STATES: {

				serviceUrl = "http://nowcoast.noaa.gov/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export?dpi="
						+ Integer.toString(Constants.TILE_DPI) + "&transparent=true&format=png32"
						+ "&bbox=" + bbox
						+ "&bboxSR=102100&imageSR=102100&size=" + Integer.toString(Constants.TILE_SIZE) + "%2C"
						+ Integer.toString(Constants.TILE_SIZE) + "&layers=show%3A3&f=image&time="
						+ start + "%2C" + end;
				break;
			}
			default: {
				// start is epoch milliseconds, formatted to the minute in UTC; only the colons are
				// percent-encoded.
				String strDate = ourDateFormat.format(new Date(start));
				serviceUrl = "http://geo.weather.gc.ca/geomet/?service=WMS"
						+ "&LAYERS=GDPS.ETA_RT"
						+ "&FORMAT=image%2Fpng&SRS=EPSG%3A900913&TRANSPARENT=TRUE"
						+ "&SERVICE=WMS"
						+ "&VERSION=1.1.1"
						+ "&REQUEST=GetMap"
						+ "&STYLES="
						+ "&BBOX=" + bbox
						+ "&WIDTH=" + Integer.toString(Constants.TILE_SIZE)
						+ "&HEIGHT=" + Integer.toString(Constants.TILE_SIZE)
						+ "&TIME=" + strDate.replace(":", "%3A");
				break;
			}
		}

		return serviceUrl;
	}

	public static void setCategory (LocationCategory category) {
		ourCategory = category;

		if (ourCategory == LocationCategory.CANADA) {
			ourDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", new java.util.Locale("en"));
			ourDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
	}

	public enum LocationCategory {
		CANADA("canada"),
		UNITED_STATES("usa");

		private String myValue;

		LocationCategory(String value) {
			myValue = value;
		}

		/**
		 * Matches each constant's value ignoring case, and returns null for unknown text.
		 */
		public static LocationCategory fromString(String text) {
			for (LocationCategory category: LocationCategory.values()) {
				if (category.myValue.equalsIgnoreCase(text)) {
					return category;
				}
			}

			return null;
		}

		public String value() {
			return myValue;
		}
	}
}
