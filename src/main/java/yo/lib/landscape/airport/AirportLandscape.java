package yo.lib.landscape.airport;

import yo.lib.downtown.DowntownLandscape;
import yo.lib.landscape.NativeLandscape;
import yo.lib.planes.PlanesPart;
import yo.lib.terminal.TerminalPart;

/**
 * The built-in landscape of the airport: the city's towers behind, the terminal with the place's
 * name, and planes that take off and taxi on the runway.
 */
public class AirportLandscape extends NativeLandscape {
	@Override
	protected void doInit() {
		// This call must come first, because it makes myView, which the parts below are added to.
		super.doInit();
		myView.add(new DowntownLandscape());
		myView.add(new TerminalPart());
		myView.add(new PlanesPart("planes", "planes_mc"));
	}
}
