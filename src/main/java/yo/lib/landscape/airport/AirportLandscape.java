package yo.lib.landscape.airport;

import yo.lib.landscape.NativeLandscape;

/**
 * The built-in landscape of the airport.
 */
public class AirportLandscape extends NativeLandscape {
}
