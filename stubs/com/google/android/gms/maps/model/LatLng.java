// Stand-in for Google Maps (com.google.android.gms.maps.model): a point on the map.
package com.google.android.gms.maps.model;

/**
 * Latitude clamped to -90..90 degrees, longitude wrapped into -180..180.
 */
public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		// Keeps 180, which the library turns into -180.
		this.longitude = longitude >= -180 && longitude <= 180 ? longitude : ((longitude + 180) % 360 + 360) % 360 - 180;
	}
}
