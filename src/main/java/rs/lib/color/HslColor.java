package rs.lib.color;

/**
 * A colour as hue (degrees, 0..360), saturation and lightness (0..1); see ColorConverter.
 */
public class HslColor {
	/**
	 * Package-private so that ColorConverter writes them directly; hue has no accessor.
	 */
	float myHue;
	float mySaturation;
	float myLightness;

	public float getSaturation() {
		return mySaturation;
	}

	public void setSaturation(float value) {
		mySaturation = value;
	}

	public float getLightness() {
		return myLightness;
	}

	public void setLightness(float value) {
		myLightness = value;
	}
}
