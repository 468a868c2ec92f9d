// Stand-in for Google Maps (com.google.android.gms.maps.model): the part of the map in view.
package com.google.android.gms.maps.model;

public class VisibleRegion {
	public final LatLngBounds latLngBounds;

	/**
	 * Only the bounds here; Google Maps' VisibleRegion also takes the four corner points.
	 */
	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
