package rs.lib.image;

import android.content.Context;

import rs.lib.AndroidHost;

/**
 * Where images are read from: the application's context, null until the host has started.
 */
public class ImageCache {
	private static final ImageCache ourInstance = new ImageCache();

	public static ImageCache getInstance() {
		return ourInstance;
	}

	public Context getContext() {
		AndroidHost host = AndroidHost.getInstance();
		// Null while no host exists, so no assets can be read then.
		return host == null ? null : host.getContext();
	}
}
