package yo.lib.stage.sky.model;

import java.util.ArrayList;

import rs.lib.color.ColorUtils;
import rs.lib.gradient.GradientPoint;

/**
 * The clear sky's gradient, top (ratio 0) to horizon (ratio 255), for the sun's elevation:
 * night, twilight, sunrise and day, blended in between.
 */
public class SunLevelToSkyGradientInterpolator {
	/**
	 * Each COLORS row belongs to one elevation here, each column to one ratio in RATIOS.
	 */
	private static final float[] ELEVATIONS = new float[] {-18, -8, -3, 0, 5, 20};
	private static final float[] RATIOS = new float[] {0, 160, 255};
	private static final int[][] COLORS = new int[][] {
		{0x020510, 0x0a1428, 0x14203a},
		{0x0a1430, 0x1c2c58, 0x3a4a78},
		{0x1c2c5c, 0x4a5a90, 0xd08860},
		{0x2e4c8c, 0x7890c0, 0xf0a878},
		{0x3a6cb4, 0x88b0dc, 0xe8d8c8},
		{0x2a64b8, 0x70a4dc, 0xc4dcf0}
	};

	/**
	 * A new list, for the caller to change.
	 */
	public ArrayList<GradientPoint> getCopy(float elevation) {
		// i stops at the first elevation at or above the given one, never past the last; at -5
		// degrees, i = 2 and k = (−5 + 8) / 5 = 0.6.
		int i = 1;
		while (i < ELEVATIONS.length - 1 && elevation > ELEVATIONS[i]) i++;
		float k = (elevation - ELEVATIONS[i - 1]) / (ELEVATIONS[i] - ELEVATIONS[i - 1]);
		// Clamped, so below -18 degrees the sky stays night and above 20 it stays day.
		k = Math.max(0, Math.min(1, k));
		ArrayList<GradientPoint> result = new ArrayList<GradientPoint>();
		for (int j = 0; j < RATIOS.length; j++) {
			result.add(new GradientPoint(ColorUtils.interpolate(COLORS[i - 1][j], COLORS[i][j], k), RATIOS[j], 1));
		}
		return result;
	}
}
