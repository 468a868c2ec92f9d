package yo.lib.landscape.valley;

import yo.lib.landscape.NativeLandscape;

/**
 * The built-in landscape of the valley.
 */
public class ValleyLandscape extends NativeLandscape {
}
