// Stand-in for the app's servers: the landscape file host (landscape.example), which serves the
// photo landscapes that places.json offers for its places.
package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import static standin.server.StandInServer.obj;

/**
 * Answers /l/&lt;shortId&gt;/&lt;file&gt; for a landscape of a place: landscape.ywlj (its manifest),
 * photo.jpg, mask.png (opaque red where the sky is) and thumb.jpg. The picture is drawn from the
 * short id and the place: a sky by the latitude, and hills whose line the short id shapes.
 */
final class LandscapeFiles {
	static final String HOST = "landscape.example";
	private static final int WIDTH = 480;
	private static final int HEIGHT = 320;
	private static final int THUMB_WIDTH = 120;

	private final Places myPlaces;

	LandscapeFiles(Places places) {
		myPlaces = places;
	}

	void handle(HttpExchange exchange, String path) throws IOException {
		String[] parts = path.split("/");
		// "", "l", shortId, file
		if (parts.length != 4 || !parts[1].equals("l")) {
			send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String shortId = parts[2];
		Places.Place place = null;
		String name = null;
		for (Places.Place p : myPlaces.all()) {
			JSONArray landscapes = p.data.optJSONArray("landscapes");
			if (landscapes == null) continue;
			for (int i = 0; i < landscapes.length(); i++) {
				JSONObject item = landscapes.optJSONObject(i);
				if (shortId.equals(item.optString("shortId"))) {
					place = p;
					name = item.optString("name");
				}
			}
		}
		if (place == null) {
			send(exchange, 404, "text/plain; charset=utf-8", ("No landscape " + shortId + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		int[] skyline = skyline(shortId);
		String file = parts[3];
		if (file.equals("landscape.ywlj")) {
			int horizon = 0;
			for (int y : skyline) horizon = Math.max(horizon, y - 1);
			String manifest = new JSONObject(obj("name", name, "type", "picture", "width", WIDTH, "height", HEIGHT, "horizonLevel", horizon)).toString();
			send(exchange, 200, "application/json; charset=utf-8", manifest.getBytes(StandardCharsets.UTF_8));
		}
		else if (file.equals("photo.jpg")) {
			send(exchange, 200, "image/jpeg", encode(photo(place, skyline, WIDTH, HEIGHT), "jpg"));
		}
		else if (file.equals("thumb.jpg")) {
			BufferedImage thumb = new BufferedImage(THUMB_WIDTH, THUMB_WIDTH * HEIGHT / WIDTH, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(photo(place, skyline, WIDTH, HEIGHT), 0, 0, thumb.getWidth(), thumb.getHeight(), null);
			g.dispose();
			send(exchange, 200, "image/jpeg", encode(thumb, "jpg"));
		}
		else if (file.equals("mask.png")) {
			BufferedImage mask = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
			for (int x = 0; x < WIDTH; x++) {
				for (int y = 0; y < skyline[x]; y++) mask.setRGB(x, y, 0xFFFF0000);
			}
			send(exchange, 200, "image/png", encode(mask, "png"));
		}
		else {
			send(exchange, 404, "text/plain; charset=utf-8", ("No file " + file + " in " + shortId + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The first land row of each column: three waves, their phases and lengths from the short id,
	 * about the middle of the picture.
	 */
	private static int[] skyline(String shortId) {
		int seed = shortId.hashCode();
		int[] line = new int[WIDTH];
		for (int x = 0; x < WIDTH; x++) {
			double y = HEIGHT * 0.55;
			for (int k = 1; k <= 3; k++) {
				int bits = (seed >>> (k * 8)) & 0xff;
				y += HEIGHT * 0.08 / k * Math.sin(2 * Math.PI * x / WIDTH * (k + bits % 3) + bits / 40.0);
			}
			line[x] = (int) Math.round(y);
		}
		return line;
	}

	/**
	 * Blue sky, paler towards the poles, over green hills, sandy in a dry climate.
	 */
	private static BufferedImage photo(Places.Place place, int[] skyline, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		float pale = (float) Math.min(1, Math.abs(place.latitude) / 90);
		Color land = "dry".equals(place.text("climate")) ? new Color(0xB89B62) : new Color(0x4E7A3A);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (y < skyline[x]) {
					float t = (float) y / skyline[x];
					image.setRGB(x, y, Color.HSBtoRGB(0.58f, 0.7f * (1 - pale * 0.6f) * (1 - t * 0.5f), 0.75f + 0.25f * t));
				}
				else {
					float shade = 1 - 0.4f * (y - skyline[x]) / (float) height;
					image.setRGB(x, y, new Color(Math.round(land.getRed() * shade), Math.round(land.getGreen() * shade), Math.round(land.getBlue() * shade)).getRGB());
				}
			}
		}
		return image;
	}

	private static byte[] encode(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
