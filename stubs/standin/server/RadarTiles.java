// Stand-in for the radar overlay's tile hosts (yo.lib.radar WeatherServiceUtils): nowCOAST's
// NEXRAD radar mosaic (nowcoast.noaa.gov, ArcGIS export) for the United States and GeoMet's
// global model precipitation (geo.weather.gc.ca, WMS GetMap) elsewhere.
package standin.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

/**
 * A tile is a PNG of the asked size, computed from its box (EPSG:3857 metres) and time: rain cells
 * that drift east and grow and fade over the hours. The radar mosaic covers the conterminous
 * United States (transparent elsewhere) in the radar's greens to reds; the model covers the world
 * in blues. While out of service, every tile request is refused (503).
 */
final class RadarTiles {
	static final String NEXRAD_HOST = "nowcoast.noaa.gov";
	static final String GEOMET_HOST = "geo.weather.gc.ca";
	private static final String NEXRAD_PATH = "/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export";
	private static final String GEOMET_PATH = "/geomet/";
	private static final double HALF_WORLD_METRES = 20037508.342789244;
	private static final int MAX_SIZE = 2048;
	private static final int[] RADAR_COLORS = {0xC002FD02, 0xC001C501, 0xC0FDF802, 0xC0FD9500, 0xC0FD0000};
	private static final int[] MODEL_COLORS = {0xB09EC8F0, 0xB05A9BE0, 0xB02A64C8, 0xB01A3A9A, 0xB06A1A9A};

	private volatile boolean myInService = true;

	static boolean isHost(String host) {
		return NEXRAD_HOST.equals(host) || GEOMET_HOST.equals(host);
	}

	void setInService(boolean inService) {
		myInService = inService;
	}

	void handle(HttpExchange exchange, String host, String path, Map<String, String> query) throws IOException {
		if (!myInService) {
			LandscapeFiles.send(exchange, 503, "text/plain; charset=utf-8", (host + " is out of service\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean radar = NEXRAD_HOST.equals(host);
		if (!path.equals(radar ? NEXRAD_PATH : GEOMET_PATH)) {
			LandscapeFiles.send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		double[] box;
		int width;
		int height;
		long time;
		try {
			// Only the box, size and time are read. The spatial reference, layers and format that
			// the real services take are ignored, and the box is always taken as EPSG:3857 metres.
			box = numbers(query.get(radar ? "bbox" : "BBOX"), 4);
			if (radar) {
				double[] size = numbers(query.get("size"), 2);
				width = (int) size[0];
				height = (int) size[1];
				// ArcGIS export takes a time instant or a start,end range; only the start is drawn
				// here.
				time = Long.parseLong(query.get("time").split(",")[0]);
			}
			else {
				width = Integer.parseInt(query.get("WIDTH"));
				height = Integer.parseInt(query.get("HEIGHT"));
				time = OffsetDateTime.parse(query.get("TIME")).toInstant().toEpochMilli();
			}
			if (box[0] >= box[2] || box[1] >= box[3] || width < 1 || height < 1 || width > MAX_SIZE || height > MAX_SIZE) {
				throw new IllegalArgumentException("box or size out of range");
			}
		}
		catch (RuntimeException e) {
			LandscapeFiles.send(exchange, 400, "text/plain; charset=utf-8", ("Bad tile request: " + e + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(draw(box, width, height, time, radar), "png", png);
		LandscapeFiles.send(exchange, 200, "image/png", png.toByteArray());
	}

	private static double[] numbers(String text, int count) {
		String[] parts = text.split(",");
		if (parts.length != count) throw new IllegalArgumentException(count + " numbers needed: " + text);
		double[] numbers = new double[count];
		for (int i = 0; i < count; i++) {
			numbers[i] = Double.parseDouble(parts[i].trim());
		}
		return numbers;
	}

	/**
	 * Each pixel's rain at its centre's latitude and longitude.
	 */
	private static BufferedImage draw(double[] box, int width, int height, long time, boolean radar) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		double hours = time / 3600000.0;
		for (int py = 0; py < height; py++) {
			double y = box[3] - (py + 0.5) * (box[3] - box[1]) / height;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(y / HALF_WORLD_METRES * Math.PI)));
			for (int px = 0; px < width; px++) {
				double longitude = (box[0] + (px + 0.5) * (box[2] - box[0]) / width) / HALF_WORLD_METRES * 180;
				if (radar && (longitude < -125 || longitude > -66 || latitude < 24 || latitude > 50)) continue;
				double rain = rain(longitude, latitude, hours);
				if (rain <= 0) continue;
				int[] colors = radar ? RADAR_COLORS : MODEL_COLORS;
				image.setRGB(px, py, colors[Math.min(colors.length - 1, (int) (rain * colors.length))]);
			}
		}
		return image;
	}

	/**
	 * 0 (dry) to 1 (heaviest): smooth noise over 2-degree and half-degree cells, moving east 0.6
	 * and north 0.15 degrees an hour, with a new pattern fading in every 3 hours.
	 */
	private static double rain(double longitude, double latitude, double hours) {
		double x = longitude - 0.6 * hours;
		double y = latitude - 0.15 * hours;
		double t = hours / 3;
		double value = 0.7 * noise(x / 2, y / 2, t) + 0.3 * noise(x / 0.5, y / 0.5, t + 100);
		return Math.max(0, (value - 0.55) / 0.4);
	}

	private static double noise(double x, double y, double t) {
		long ix = (long) Math.floor(x);
		long iy = (long) Math.floor(y);
		long it = (long) Math.floor(t);
		double fx = smooth(x - ix);
		double fy = smooth(y - iy);
		double ft = smooth(t - it);
		double[] layers = new double[2];
		for (int k = 0; k < 2; k++) {
			double top = mix(lattice(ix, iy, it + k), lattice(ix + 1, iy, it + k), fx);
			double bottom = mix(lattice(ix, iy + 1, it + k), lattice(ix + 1, iy + 1, it + k), fx);
			layers[k] = mix(top, bottom, fy);
		}
		return mix(layers[0], layers[1], ft);
	}

	private static double smooth(double f) {
		return f * f * (3 - 2 * f);
	}

	private static double mix(double a, double b, double f) {
		return a + (b - a) * f;
	}

	/**
	 * A value in 0..1 that only the lattice point decides.
	 */
	private static double lattice(long x, long y, long t) {
		long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ t * 0x165667B19E3779F9L;
		h ^= h >>> 31;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 29;
		return (h >>> 11) / (double) (1L << 53);
	}
}

