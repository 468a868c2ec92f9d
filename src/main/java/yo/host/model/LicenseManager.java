package yo.host.model;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * What the user's licence gives. Without the full version the built-in landscapes other than the
 * village, which every edition has, are demos.
 */
public class LicenseManager {
	private static final String FREE_LANDSCAPE_ID = "com.yowindow.village";

	public boolean isDemoLandscape(String landscapeId) {
		// With the full version, no landscape is a demo.
		if (HostModel.fullVersion) return false;
		// Landscapes without the built-in id prefix are never demos. landscapeId must not be null.
		return landscapeId.startsWith(LandscapeInfo.NATIVE_ID_PREFIX) && !FREE_LANDSCAPE_ID.equals(landscapeId);
	}
}
