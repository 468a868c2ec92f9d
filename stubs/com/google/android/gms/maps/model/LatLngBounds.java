// Stand-in for Google Maps (com.google.android.gms.maps.model): a latitude and longitude box.
package com.google.android.gms.maps.model;

public class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * The library throws on inverted latitudes; this stub doesn't.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * Edges included; a box whose west edge lies east of its east edge crosses the 180th meridian.
	 */
	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false;
		if (southwest.longitude <= northeast.longitude) {
			return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
		}
		return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
	}
}
