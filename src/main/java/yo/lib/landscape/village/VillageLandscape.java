package yo.lib.landscape.village;

import yo.lib.landscape.NativeLandscape;

/**
 * The built-in landscape of the village.
 */
public class VillageLandscape extends NativeLandscape {
}
