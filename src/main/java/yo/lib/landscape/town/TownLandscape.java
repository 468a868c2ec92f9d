package yo.lib.landscape.town;

import yo.lib.landscape.NativeLandscape;

/**
 * The built-in landscape of the town.
 */
public class TownLandscape extends NativeLandscape {
}
