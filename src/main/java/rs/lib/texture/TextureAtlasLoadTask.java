package rs.lib.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.Log2;
import rs.lib.graphics.GlTexture;
import rs.lib.graphics.Rectangle;
import rs.lib.graphics.SourceLoader;
import rs.lib.graphics.Stage;
import rs.lib.image.ImageCache;
import rs.lib.image.ImageData;
import rs.lib.task.Task;
import rs.lib.xml.XmlUtil;

/**
 * Makes the atlas at url, a path in the assets: its picture is url.png and its regions are the
 * SubTexture elements (name, x, y, width, height) of url.xml. A file that is not there is
 * skipped, so the atlas then has an empty texture.
 */
public class TextureAtlasLoadTask extends Task {
	/**
	 * How the picture is kept: 2 leaves the texture a load callback, to load it again when the
	 * GL context is lost.
	 */
	public int mode = 0;

	protected final Stage myRenderer;
	protected final String myUrl;
	private TextureAtlas myAtlas;

	public TextureAtlasLoadTask(Stage renderer, String url) {
		myRenderer = renderer;
		myUrl = url;
	}

	/**
	 * The atlas once the task has finished, else null.
	 */
	public TextureAtlas getAtlas() {
		return myAtlas;
	}

	protected TextureAtlas createAtlas(GlTexture texture) {
		return new TextureAtlas(texture);
	}

	@Override
	protected void doStart() {
		GlTexture texture = myRenderer.createTexture();
		texture.label = myUrl;
		if (mode == 2) texture.loadCallback = new SourceLoader.Callback(texture);
		TextureAtlas atlas = createAtlas(texture);
		try {
			byte[] xml = readAsset(myUrl + ".xml");
			if (xml != null) readRegions(atlas, new String(xml, "UTF-8"));
			byte[] png = readAsset(myUrl + ".png");
			if (png != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
				if (bitmap != null) texture.replaceSource(new ImageData(bitmap));
			}
		} catch (IOException e) {
			Log2.warning("TextureAtlasLoadTask, atlas not read, url=" + myUrl + ", " + e.getMessage());
		}
		myAtlas = atlas;
		done();
	}

	private static void readRegions(TextureAtlas atlas, String xml) {
		Document document = XmlUtil.parse(xml);
		NodeList list = document.getElementsByTagName("SubTexture");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Rectangle rect = new Rectangle(Float.parseFloat(e.getAttribute("x")), Float.parseFloat(e.getAttribute("y")),
					Float.parseFloat(e.getAttribute("width")), Float.parseFloat(e.getAttribute("height")));
			atlas.addRegion(e.getAttribute("name"), rect);
		}
	}

	/**
	 * The asset's bytes, null when there is no such asset or no application yet.
	 */
	private static byte[] readAsset(String path) throws IOException {
		Context context = ImageCache.getInstance().getContext();
		if (context == null) return null;
		InputStream in;
		try {
			in = context.getAssets().open(path);
		} catch (IOException e) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
