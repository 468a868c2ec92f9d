package yo.lib.stage.model;

/**
 * What the sky asks of the landscape on stage.
 */
public interface ILandscapeModel {
	boolean wantSky();

	/**
	 * The landscape draws the distance mist itself.
	 */
	boolean wantMist();

	/**
	 * The landscape wants the mist drawn over the sky.
	 */
	boolean wantSkyMist();

	/**
	 * How much of the sun's disc at the stage point (x, y) with the given radius shows through the
	 * landscape, 0..1.
	 */
	float getSunShineThroughLevel(float x, float y, float radius);
}
