package rs.lib.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import rs.lib.Log2;

/**
 * Images of textures read from the assets, shared by path. Each user acquires the image and
 * releases it; the image is freed when the last user releases it.
 */
public class TextureCache {
	private static final TextureCache ourInstance = new TextureCache();

	private final HashMap<String, Entry> myEntries = new HashMap<String, Entry>();

	public static TextureCache get() {
		return ourInstance;
	}

	/**
	 * The cached image, or the image read from the assets; null when it cannot be read.
	 */
	public synchronized ImageData load(String path, boolean reloadable) {
		// The reloadable flag is part of the key, so one path may be cached twice, once each way.
		String key = key(path, reloadable);
		Entry entry = myEntries.get(key);
		// A cached image is returned without counting a user; only acquire counts.
		if (entry != null) return entry.data;
		Bitmap bitmap = null;
		try {
			InputStream in = ImageCache.getInstance().getContext().getAssets().open(path);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log2.warning("TextureCache.load(), image not read, path=" + path + ", " + e.getMessage());
		}
		// An unreadable image is not cached, so the next load reads the assets again.
		if (bitmap == null) return null;
		entry = new Entry(new ImageData(bitmap));
		myEntries.put(key, entry);
		return entry.data;
	}

	public synchronized void acquire(String path, boolean reloadable) {
		// The image must have been loaded first, or there is no entry and this throws.
		myEntries.get(key(path, reloadable)).count++;
	}

	public synchronized void release(String path, boolean reloadable) {
		String key = key(path, reloadable);
		Entry entry = myEntries.get(key);
		entry.count--;
		// Freed when the count falls to zero or below.
		if (entry.count > 0) return;
		myEntries.remove(key);
		entry.data.release();
	}

	private static String key(String path, boolean reloadable) {
		return (reloadable ? "r:" : "f:") + path;
	}

	private static class Entry {
		final ImageData data;
		int count = 0;

		Entry(ImageData data) {
			this.data = data;
		}
	}
}
