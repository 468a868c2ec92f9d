/*
 * Computes linear age factors where k is 0 at age 12 and 1 at age 20, so the head scale gains 0.16
 * and the body scale 0.4 over that span; ages outside it extrapolate.
 */
package yo.lib.town.man;

public class AnthropoUtil {

	public AnthropoUtil() {
	}
	
	public static float getInfantHeadScaleForAge(float age) {
		float headScale = 1;
		float extraHeadSize = 0.16f;
		// At age 16, k = 0.5 and the result is 1.08.
		float k = (age - 12) / (20 - 12);
		headScale += extraHeadSize * k;
		return headScale;
	}
	
	public static float getInfantScaleForAge(float age) {
		float scale = 1;
		float extraSize = 0.4f;
		float k = (age - 12) / (20 - 12);
		scale += extraSize * k;
		return scale;
	}

}
