/*
 * Landscape part that places the host's shared ClassicSky in a landscape. doStart fetches the
 * view, doCreateDob returns it as the part's display object, play state is forwarded to it, and
 * doReflectParallax positions both the view and its model from the landscape scroll. doStart has
 * to run before doCreateDob, or an empty Container is returned instead of the sky. Named special
 * events let callers trigger Amelie cloud spawns or a debug plane.
 */
package yo.lib.stage.sky;

import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Point2;
import rs.lib.util.ObjectUtils;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.sky.clouds.AmelieController;
import yo.lib.stage.sky.clouds.CloudsBox;

public class SkyPart extends LandscapePart {

	private ClassicSky myView;
	private float myVerticalShift;

	public SkyPart (String id) {
		this(id, null);
	}

	public SkyPart (String partId, String layerId) {
		super(partId, layerId);
	}

	@Override
	protected void doStart () {
		// The sky is obtained from the landscape host rather than created here, so this part only
		// positions it.
		myView = getLandscapeHost().getClassicSky();
	}

	@Override
	protected void doDispose () {
		myView = null;
		super.doDispose();
	}

	@Override
	protected void doAttach () {
		myView.setPlay(isPlay());
		// A NaN parallax distance means none has been set, so positioning is skipped.
		if (!Float.isNaN(myParallaxDistance)) {
			reflectParallax();
		}
	}

	@Override
	protected DisplayObject doCreateDob () {
		if (myView == null) return new Container();
		return myView;
	}

	@Override
	protected void doPlay (boolean value) {
		if (myView != null) myView.setPlay(value);
	}

	@Override
	protected void doReflectParallax () {
		if (myView == null) return;
		Landscape landscape = getLandscape();
		float scale = myLandscape.getLand().getScale();
		Point2 shift = landscape.projectShiftAtDistance(myParallaxDistance, scale);
		// x is the landscape scroll plus the land parallax scroll; for example, scrollX 100 and
		// parallax scroll 20 give x = 120.
		shift.x = landscape.getScrollX();
		shift.x += landscape.getLandParallaxScroll();
		// With myY 50 and a vertical shift of -10, y becomes 40.
		shift.y = myY + myVerticalShift;
		myView.setX(shift.x);
		myView.setY(shift.y);
		// The model gets the same location as the view so that both agree on where the sky is
		// drawn.
		myView.getModel().setLocation(shift.x, shift.y);
	}

	@Override
	protected boolean doSpecialEvent (String name) {
		if (ObjectUtils.equals(name, "amelie")) {
			CloudsBox c = getView().cloudsBox;
			// A missing clouds box or controller still returns true, so the event counts as
			// handled.
			if (c == null) return true;
			AmelieController a = c.cumulusClouds.getAmelieController();
			if (a == null) return true;
			a.spawnInAll();
			return true;
		} else if (ObjectUtils.equals(name, "debugSpawnPlane")) {
			getView().planeBox.debugSpawnPlane();
			return true;
		}
		// Any other name is reported as unhandled.
		return false;
	}

	public ClassicSky getView () {
		return myView;
	}

	public void setY (float y) {
		if (myY == y) return;
		// Only the value is stored; unlike setVerticalShift, it is applied on the next
		// reflectParallax.
		myY = y;
	}

	@Override
	public void setDistance (float value) {
		// The distance is stored without reflecting parallax.
		myDistance = value;
	}

	public void setVerticalShift (float value) {
		if (myVerticalShift == value) return;
		myVerticalShift = value;
		reflectParallax();
	}

	private float myY;

}
