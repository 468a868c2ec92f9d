// Stand-in for Google Maps (com.google.android.gms.maps.model): how a tile overlay is made.
package com.google.android.gms.maps.model;

public class TileOverlayOptions {
	private TileProvider myTileProvider;
	private boolean myVisible = true;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		myTileProvider = tileProvider;
		return this;
	}

	public TileOverlayOptions visible(boolean visible) {
		myVisible = visible;
		return this;
	}

	public TileProvider getTileProvider() {
		return myTileProvider;
	}

	public boolean isVisible() {
		return myVisible;
	}
}
