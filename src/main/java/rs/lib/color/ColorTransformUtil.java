package rs.lib.color;

import rs.lib.graphics.DisplayObject;

/**
 * Colour transforms are float[8]: red, green, blue and alpha multipliers at 0..3, then red,
 * green, blue and alpha offsets at 4..7, all on the 0..1 scale. A display object's pixel becomes
 * pixel * multiplier + offset for each channel.
 */
public class ColorTransformUtil {
	/**
	 * A new identity transform: multipliers 1, offsets 0.
	 */
	public static float[] create() {
		// Leaves every pixel unchanged.
		return new float[] {1, 1, 1, 1, 0, 0, 0, 0};
	}

	/**
	 * Gives dob a copy of ct as its colour transform.
	 */
	public static void apply(DisplayObject dob, float[] ct) {
		dob.setColorTransform(ct);
	}

	public static void copy(float[] src, float[] dst) {
		// Copies exactly 8 entries; dst needs at least that many.
		System.arraycopy(src, 0, dst, 0, 8);
	}

	/**
	 * Tints ct toward color by amount, 0..1: red, green and blue keep 1 - amount of themselves
	 * and take amount of the colour; alpha is kept.
	 */
	public static void tint(float[] ct, int color, float amount) {
		// Entries 3 and 7 (alpha) are left alone. For example, amount 0.25 toward 0xff0000 sets
		// the red multiplier to 0.75 and the red offset to 0.25.
		for (int i = 0; i < 3; i++) {
			ct[i] = 1 - amount;
			ct[i + 4] = channel(color, i) * amount;
		}
	}

	/**
	 * Makes ct the transform that applies second first and then ct itself.
	 */
	public static void concat(float[] ct, float[] second) {
		for (int i = 0; i < 4; i++) {
			// The offset must take ct's old multiplier, so this line comes before the
			// multiplication.
			ct[i + 4] += ct[i] * second[i + 4];
			ct[i] *= second[i];
		}
	}

	/**
	 * Lit by light (RGB) and covered by mist (ARGB, its alpha the cover); alpha multiplier 1.
	 */
	public static void setTint(float[] ct, int light, int mist) {
		setTintAlpha(ct, light, mist, 1);
	}

	/**
	 * Lit by light (RGB), covered by mist (ARGB, its alpha the cover, 0 for none) and with the
	 * given alpha multiplier. With mist alpha m, each channel is light * (1 - m) and takes m of
	 * the mist colour as offset.
	 */
	public static void setTintAlpha(float[] ct, int light, int mist, float alpha) {
		// Top byte read unsigned; 0x80 gives about 0.502.
		float m = ((mist >>> 24) & 0xff) / 255f;
		for (int i = 0; i < 3; i++) {
			ct[i] = channel(light, i) * (1 - m);
			ct[i + 4] = channel(mist, i) * m;
		}
		// The alpha offset is zeroed, so mist never adds opacity.
		ct[3] = alpha;
		ct[7] = 0;
	}

	/**
	 * Lit by light (RGB) with the given alpha multiplier, no offsets.
	 */
	public static void applyLight(float[] ct, int light, float alpha) {
		for (int i = 0; i < 3; i++) {
			ct[i] = channel(light, i);
			ct[i + 4] = 0;
		}
		ct[3] = alpha;
		ct[7] = 0;
	}

	/**
	 * Red (0), green (1) or blue (2) of an RGB colour, 0..1.
	 */
	private static float channel(int color, int index) {
		// Index 0 shifts by 16 and index 2 by 0.
		return ((color >> (16 - index * 8)) & 0xff) / 255f;
	}
}
