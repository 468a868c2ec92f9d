/*
 * Turns sun elevation into volume factors, returning NaN where a sound should stay silent.
 */
package yo.lib.sound;

import rs.lib.util.MathUtil;

public class SoundControllerUtil {

	public static float findDayVolumeFactor(float sunElevation) {
		float volumeFactor = Float.NaN;
		// Returns NaN below the horizon or for an unknown elevation. Otherwise the factor ramps
		// from 0 at the horizon to 1 at elevation 10.
		if(!Float.isNaN(sunElevation) && sunElevation >= 0) {
			volumeFactor = MathUtil.map(sunElevation, 0, 10, 0, 1);
		}
		return volumeFactor;
	}
	
	public static float findDawnVolumeFactor(double sunElevation) {
		float volumeFactor = Float.NaN;
		double elevation = sunElevation;
		if(Double.isNaN(elevation)) {
			volumeFactor = Float.NaN;
		}
		else if(elevation > 10) {
			volumeFactor = Float.NaN;
		}
		else {
			if(elevation > 0) {
				volumeFactor = MathUtil.map((float)elevation, 10, 0, 0, 1);
			}
			else {
				volumeFactor = MathUtil.map((float)elevation, 0, -10, 1, 0);
			}
		}
		return volumeFactor;
	}

}
