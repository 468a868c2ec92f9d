package yo.lib.holiday;

import yo.lib.landscape.NativeLandscape;

/**
 * The built-in landscape of the American street.
 */
public class AmericanaLandscape extends NativeLandscape {
}
