package yo.lib.stage.sky.clouds;

import rs.lib.texture.TextureAtlas;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

/**
 * The clouds low over the horizon, drawn from the sky atlas.
 */
public class HorizonCloudsBox extends SkyPartBox {
	/**
	 * Set by its owner; null until then.
	 */
	public TextureAtlas atlas;

	public HorizonCloudsBox(Sky sky) {
		super(sky);
		name = "HorizonCloudsBox";
	}
}
