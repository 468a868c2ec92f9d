package yo.lib.landscape.valley;

import rs.lib.Range;

import yo.lib.landscape.NativeLandscape;
import yo.lib.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.stage.landscape.parts.balloon.BalloonsPart;

/**
 * The built-in landscape of the valley, with balloons and small airplanes in its sky.
 */
public class ValleyLandscape extends NativeLandscape {
	@Override
	protected void doInit() {
		// This call must come first to make myView.
		super.doInit();
		BalloonsPart balloons = new BalloonsPart("balloons");
		// Balloons keep between z of 300 and 800.
		balloons.zRange = new Range(300, 800);
		myView.add(balloons);
		AirplanesPart airplanes = new AirplanesPart();
		// over the hills, which rise to 680 of the 960 units
		airplanes.yRange = new Range(150, 600);
		myView.add(airplanes);
	}
}
