package yo.lib.landscape.seaside;

import yo.lib.landscape.NativeLandscape;

/**
 * The built-in landscape of the seaside.
 */
public class SeasideLandscape extends NativeLandscape {
}
