package yo.lib.landscape.pagoda;

import yo.lib.landscape.NativeLandscape;

/**
 * The built-in landscape of the pagoda.
 */
public class PagodaLandscape extends NativeLandscape {
}
