package rs.lib.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.Log2;
import rs.lib.graphics.GlTexture;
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
	private GlTexture myTexture;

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

	/**
	 * The texture of the whole picture, once the task has finished, else null.
	 */
	public GlTexture getTexture() {
		return myTexture;
	}

	protected TextureAtlas createAtlas(GlTexture texture) {
		return new TextureAtlas(texture);
	}

	@Override
	protected void doStart() {
		// The texture and the atlas are made before any file is read, so the atlas exists even
		// when both files are missing.
		GlTexture texture = myRenderer.createTexture();
		texture.label = myUrl;
		if (mode == 2) texture.loadCallback = new SourceLoader.Callback(texture);
		TextureAtlas atlas = createAtlas(texture);
		try {
			byte[] xml = readAsset(myUrl + ".xml");
			// The description is read before the picture; without it there are no regions, and
			// every name gets an empty region.
			if (xml != null) atlas.read(XmlUtil.parse(new String(xml, "UTF-8")));
			byte[] png = readAsset(myUrl + ".png");
			if (png != null) {
				// BitmapFactory returns null for bytes it cannot decode, and the texture is then
				// left without a source.
				Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
				if (bitmap != null) texture.replaceSource(new ImageData(bitmap));
			}
		} catch (IOException e) {
			// Read errors are logged, not thrown; the task still finishes with whatever was read
			// before the error.
			Log2.warning("TextureAtlasLoadTask, atlas not read, url=" + myUrl + ", " + e.getMessage());
		}
		// Set only here, so getAtlas and getTexture stay null until the task is done.
		myAtlas = atlas;
		myTexture = texture;
		// The whole load runs synchronously inside doStart.
		done();
	}

	/**
	 * The asset's bytes, null when there is no such asset or no application yet.
	 */
	private static byte[] readAsset(String path) throws IOException {
		Context context = ImageCache.getInstance().getContext();
		// With no context yet, this is treated like a missing file.
		if (context == null) return null;
		InputStream in;
		try {
			in = context.getAssets().open(path);
		} catch (IOException e) {
			// A file that cannot be opened counts as absent; only errors while reading an opened
			// file are thrown.
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Read in 8 KB chunks to the end of the stream; the whole file is held in memory.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when a read throws.
			in.close();
		}
	}
}
