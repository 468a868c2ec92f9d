// Stand-in for Google Maps (com.google.android.gms.maps): the map's gesture settings.
package com.google.android.gms.maps;

public class UiSettings {
	/**
	 * The stand-in's map has no gestures, so there is nothing to turn off.
	 */
	public void setRotateGesturesEnabled(boolean enabled) {
	}
}
