// Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services on the
// device: a map that keeps its camera and tile overlays, does the Mercator arithmetic of a map
// view for real, asks each visible overlay's TileProvider for the tiles in view as its camera
// moves, and draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

/**
 * A map shown in a view of the host's layout, whose size is the map's viewport. The stand-in has
 * no gestures: its host moves the camera (moveCamera) in place of a user's pan and pinch.
 */
public class GoogleMap {
	private final View myView;
	private CameraPosition myCamera;
	private OnCameraChangeListener myCameraChangeListener;
	private final UiSettings myUiSettings = new UiSettings();
	private final List<TileOverlay> myTileOverlays = new CopyOnWriteArrayList<TileOverlay>();

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	/**
	 * The stand-in's own constructor (a real map comes from a MapView): the host's view, laid out,
	 * and the camera.
	 */
	public GoogleMap(View view, CameraPosition camera) {
		myView = view;
		myCamera = camera;
	}

	public CameraPosition getCameraPosition() {
		return myCamera;
	}

	public UiSettings getUiSettings() {
		return myUiSettings;
	}

	public Projection getProjection() {
		return new Projection(myCamera, myView.getWidth(), myView.getHeight(), myView.getResources().getDisplayMetrics().density);
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(this, options);
		myTileOverlays.add(overlay);
		return overlay;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		myCameraChangeListener = listener;
	}

	/**
	 * The stand-in's own, for the host's pan or pinch: the camera moves, the visible overlays ask
	 * for the tiles now in view (at a new whole zoom, in place of those they held), and the
	 * listener is told, as a map tells it when a move ends.
	 */
	public void moveCamera(CameraPosition camera) {
		boolean zoomed = (int) camera.zoom != (int) myCamera.zoom;
		myCamera = camera;
		for (TileOverlay overlay : myTileOverlays) {
			if (zoomed) overlay.clearTileCache();
			else if (overlay.isVisible()) overlay.setVisible(true);
		}
		if (myCameraChangeListener != null) myCameraChangeListener.onCameraChange(camera);
	}

	public void clear() {
		for (TileOverlay overlay : myTileOverlays) {
			overlay.remove();
		}
	}

	/**
	 * The stand-in's own: the overlays on the map, in the order they were added, for the host to
	 * read what the map shows; TileOverlay.remove takes an overlay off it.
	 */
	public List<TileOverlay> getTileOverlays() {
		return myTileOverlays;
	}

	/**
	 * The stand-in's own: the tiles (x, y) that cover the viewport at the camera's whole zoom, as a
	 * map view asks them of its tile overlays.
	 */
	public List<Point> getTilesInView() {
		return getProjection().getTilesInView((int) myCamera.zoom);
	}
}
